package hal8999.ttf;

import java.io.File;

/**
 * Checked exception of every converter. The message joins the tool's tag, the message, an
 * optional detail and the input file, one per line.
 */
public class ConverterException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** The message is kept as the same String object, so callers may compare it with ==. */
	public ConverterException(String message) {
		super(message);
	}

	public ConverterException(String tag, String message) {
		super(join(tag, message, null, null));
	}

	public ConverterException(String tag, String message, String detail) {
		super(join(tag, message, detail, null));
	}

	public ConverterException(String tag, String message, File file) {
		super(join(tag, message, null, file));
	}

	public ConverterException(String tag, String message, String detail, File file) {
		super(join(tag, message, detail, file));
	}

	public ConverterException(String tag, Throwable cause) {
		super(join(tag, cause.toString(), null, null), cause);
	}

	public ConverterException(String tag, Throwable cause, File file) {
		super(join(tag, cause.toString(), null, file), cause);
	}

	public ConverterException(String tag, Throwable cause, String detail) {
		super(join(tag, cause.toString(), detail, null), cause);
	}

	/** Rewrapped to attach the input file. */
	public ConverterException(ConverterException cause, File file) {
		super(join(null, cause.getMessage(), null, file), cause);
	}

	private static String join(String tag, String message, String detail, File file) {
		StringBuffer buffer = new StringBuffer();
		if (tag != null)
			buffer.append(tag).append(" : ");
		buffer.append(message);
		if (detail != null)
			buffer.append("\n").append(detail);
		if (file != null)
			buffer.append("\nFile : ").append(file.getPath());
		return buffer.toString();
	}
}
