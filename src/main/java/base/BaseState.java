package base;

import android.os.Message;

/**
 * One state of a BaseStateMachine. The machine calls enter when the state becomes active, exit
 * when it stops being active, and processMessage for each message while it is the current state
 * or an active parent of it.
 */
public class BaseState {
    private final String smName;

    private final String stateName;

    /**
     * @param smName name of the machine the state belongs to, used in logs
     * @param stateName name of the state
     */
    public BaseState(String smName, String stateName) {
        this.smName = smName;
        this.stateName = stateName;
    }

    /**
     * Called on the machine's looper when the state becomes active.
     */
    public void enter() {
    }

    /**
     * Called on the machine's looper when the state stops being active.
     */
    public void exit() {
    }

    /**
     * Handles one message.
     *
     * @param msg the message
     * @return true if handled, false to hand the message to the parent state
     */
    public boolean processMessage(Message msg) {
        return false;
    }

    @Override
    public String toString() {
        return smName + ":" + stateName;
    }

    /**
     * Name of the state.
     *
     * @return the state name
     */
    public String getName() {
        return stateName;
    }
}
