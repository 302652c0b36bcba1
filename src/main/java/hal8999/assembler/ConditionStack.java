package hal8999.assembler;

import hal8999.ttf.ByteUtil;

/**
 * Per-level states: LABELED is an active IF or ELSEIF branch, UNLABELED an active ELSE branch,
 * DONE a false branch that waits for ELSE or ELSEIF, and ADVANCED means a branch was already
 * taken or an outer level suppresses this one.
 */
final class ConditionStack
{
  final static int LABELED   = 0;
  final static int UNLABELED = 1;
  final static int DONE      = 2;
  final static int ADVANCED  = 3;

  int level;
  private int[] states;

  boolean pending;
  boolean closed;

  ConditionStack () {
    states = new int[16];
    clear();
  }

  final void clear ()
  {
    level = 0;
    closed = false;
    pending = false;
    states[level] = LABELED;
  }

  final boolean push ()
  {
    // Level 0 is the base, so the array grows once a push reaches its length.
    if (++level == states.length) states = ByteUtil.growInts(states, 16);
    int parentState = states[level - 1];
    // Under a DONE or ADVANCED parent the new level starts ADVANCED, so no branch inside it can
    // become active.
    states[level] = (parentState >= DONE) ? ADVANCED : LABELED;
    return (isSkipping());
  }

  final boolean isEmpty ()
  {
    if (level == 0) return (true);
    return (false);
  }

  final boolean isActive ()
  {
    if (states[level] == LABELED) return (true);
    return (false);
  }

  final boolean isPending ()
  {
    if (states[level] == UNLABELED) return (true);
    return (false);
  }

  final boolean isSuppressed ()
  {
    if (states[level] == ADVANCED) return (true);
    return (false);
  }

  final boolean isSkipping ()
  {
    // True for DONE and ADVANCED.
    if (states[level] > UNLABELED) return (true);
    return (false);
  }

  final void setActive (boolean active)
  {
    states[level] = (active) ? LABELED : DONE;
  }

  final void setState (int newState)
  {
    states[level] = newState;
  }
}
