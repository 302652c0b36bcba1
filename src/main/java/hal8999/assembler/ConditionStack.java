package hal8999.assembler;

import hal8999.ttf.ByteUtil;

/**
 * Per-level states: ACTIVE is an active IF or ELSEIF branch, IN_ELSE an active ELSE branch,
 * WAITING a false branch that waits for ELSE or ELSEIF, and SUPPRESSED means a branch was
 * already taken or an outer level suppresses this one.
 */
final class ConditionStack
{
  final static int ACTIVE     = 0;
  final static int IN_ELSE    = 1;
  final static int WAITING    = 2;
  final static int SUPPRESSED = 3;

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
    states[level] = ACTIVE;
  }

  final boolean push ()
  {
    // Level 0 is the base, so the array grows once a push reaches its length.
    if (++level == states.length) states = ByteUtil.growInts(states, 16);
    int parentState = states[level - 1];
    // Under a WAITING or SUPPRESSED parent the new level starts SUPPRESSED, so no branch inside it
    // can become active.
    states[level] = (parentState >= WAITING) ? SUPPRESSED : ACTIVE;
    return (isSkipping());
  }

  final boolean isEmpty ()
  {
    if (level == 0) return (true);
    return (false);
  }

  final boolean isActive ()
  {
    if (states[level] == ACTIVE) return (true);
    return (false);
  }

  final boolean isInElse ()
  {
    if (states[level] == IN_ELSE) return (true);
    return (false);
  }

  final boolean isSuppressed ()
  {
    if (states[level] == SUPPRESSED) return (true);
    return (false);
  }

  final boolean isSkipping ()
  {
    // True for WAITING and SUPPRESSED.
    if (states[level] > IN_ELSE) return (true);
    return (false);
  }

  final void setActive (boolean active)
  {
    states[level] = (active) ? ACTIVE : WAITING;
  }

  final void setState (int newState)
  {
    states[level] = newState;
  }
}
