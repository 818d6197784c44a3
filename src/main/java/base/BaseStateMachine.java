package base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A hierarchical state machine whose messages are handled by a Handler on the looper it is given.
 * It runs as soon as it is built: setInitialState posts the entry of the initial state, so the
 * initial state and its parents are entered once, on the looper thread, before any message sent
 * afterwards. A message goes to the current state and, while a state returns false, on to its
 * parents. transitionTo takes effect after the message has been handled: the states up to the
 * common ancestor are exited, then the inactive states down to the target are entered, and the
 * deferred messages are put back at the front of the queue in the order they were deferred.
 */
public class BaseStateMachine {
    private static final String TAG = "TorriNia-BaseStateMachine";

    private final String name;

    private final Handler handler;

    /**
     * Every added state with its parent and whether it is active. Changed only on the looper
     * thread after construction.
     */
    private final Map<BaseState, Node> nodes = new HashMap<>();

    private final List<Message> deferredMessages = new ArrayList<>();

    /**
     * Read from binder threads, so it is volatile.
     */
    private volatile BaseState currentState;

    private BaseState destState;

    private volatile boolean quitted;

    private static final class Node {
        final BaseState state;

        final Node parent;

        boolean active;

        Node(BaseState state, Node parent) {
            this.state = state;
            this.parent = parent;
        }
    }

    /**
     * @param looper looper on which every message, enter and exit runs
     * @param name name of the machine, used in logs
     */
    public BaseStateMachine(Looper looper, String name) {
        this.name = name;
        this.handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                processMessage(msg);
            }
        };
    }

    /**
     * Adds a state without a parent.
     *
     * @param state the state
     */
    public void addState(BaseState state) {
        addChildState(state, null);
    }

    /**
     * Adds a state under a parent that was added before it.
     *
     * @param state the state
     * @param parent its parent, or null for a root state
     */
    public void addChildState(BaseState state, BaseState parent) {
        nodes.put(state, new Node(state, parent == null ? null : nodes.get(parent)));
    }

    /**
     * Sets the initial state and posts its entry (parents first) to the looper.
     *
     * @param state the initial state, added before
     */
    public void setInitialState(BaseState state) {
        currentState = state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                enterStates(nodes.get(state));
                performTransitions();
            }
        });
    }

    /**
     * The current state; safe to read from any thread.
     *
     * @return the current state, null before setInitialState
     */
    public BaseState getCurrentState() {
        return currentState;
    }

    /**
     * Name of the current state.
     *
     * @return the name, or "null" before setInitialState
     */
    public String getCurrentStateName() {
        BaseState state = currentState;
        return state == null ? "null" : state.getName();
    }

    /**
     * Requests a transition, done after the message in hand has been processed.
     *
     * @param state the target state
     */
    public void transitionTo(BaseState state) {
        destState = state;
    }

    /**
     * Keeps a copy of the message, put back at the front of the queue after the next transition.
     *
     * @param msg the message being processed
     */
    public void deferMessage(Message msg) {
        Message copy = handler.obtainMessage();
        copy.copyFrom(msg);
        deferredMessages.add(copy);
    }

    /**
     * Name of a message for logs; subclasses override it.
     *
     * @param what the message code
     * @return its name
     */
    public String getMessageName(int what) {
        return String.valueOf(what);
    }

    public void sendEvent(int what) {
        handler.sendEmptyMessage(what);
    }

    public void sendEventWithArg(int what, int arg1) {
        handler.sendMessage(handler.obtainMessage(what, arg1, 0));
    }

    public void sendEventWithObject(int what, Object obj) {
        handler.sendMessage(handler.obtainMessage(what, obj));
    }

    public void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }

    public void sendMessageDelayed(Message msg, long delayMillis) {
        handler.sendMessageDelayed(msg, delayMillis);
    }

    public Message obtainMessage(int what) {
        return handler.obtainMessage(what);
    }

    public Message obtainMessage(int what, int arg1, int arg2, Object obj) {
        return handler.obtainMessage(what, arg1, arg2, obj);
    }

    public void removeMessages(int what) {
        handler.removeMessages(what);
    }

    /**
     * Stops the machine once the messages already queued are handled: the active states are
     * exited, later messages are dropped, and the looper (the machine's own thread) is quit.
     */
    public void quit() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                quitted = true;
                exitStates(null);
                deferredMessages.clear();
                handler.removeCallbacksAndMessages(null);
                if (handler.getLooper() != Looper.getMainLooper()) {
                    handler.getLooper().quitSafely();
                }
                Logger.info(TAG, name + " quit");
            }
        });
    }

    private void processMessage(Message msg) {
        if (quitted) {
            return;
        }
        Node node = nodes.get(currentState);
        while (node != null && !node.state.processMessage(msg)) {
            node = node.parent;
        }
        if (node == null) {
            Logger.error(TAG, name + " unhandled message " + getMessageName(msg.what));
        }
        performTransitions();
    }

    private void performTransitions() {
        while (destState != null) {
            Node dest = nodes.get(destState);
            destState = null;
            Node common = dest;
            while (common != null && !common.active) {
                common = common.parent;
            }
            exitStates(common);
            currentState = dest.state;
            enterStates(dest);
            for (int i = deferredMessages.size() - 1; i >= 0; i--) {
                handler.sendMessageAtFrontOfQueue(deferredMessages.get(i));
            }
            deferredMessages.clear();
        }
    }

    /**
     * Exits the active states from the current one up to, not including, the given ancestor.
     */
    private void exitStates(Node ancestor) {
        for (Node node = nodes.get(currentState); node != null && node != ancestor; node = node.parent) {
            if (node.active) {
                node.active = false;
                node.state.exit();
            }
        }
    }

    /**
     * Enters the inactive states from the top down to the given one.
     */
    private void enterStates(Node node) {
        if (node == null || node.active) {
            return;
        }
        enterStates(node.parent);
        node.active = true;
        node.state.enter();
    }
}
