package hal8999.converter;

/**
 * The medium-specific data a FileConverter carries beside its tracks (a D88 image's header).
 */
abstract class ConverterBuffer {
}
