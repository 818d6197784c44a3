/*
 * Checks the hierarchical state machine on the main looper: a message a child state does not
 * handle goes to its parent, and a deferred message waits until the next transition and then goes
 * to the new state.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseStateMachineTest {
    @Test
    public void unhandledGoesToParentAndDeferredWaitsForNextTransition() {
        List<String> log = new ArrayList<>();
        BaseStateMachine sm = new BaseStateMachine(Looper.getMainLooper(), "sm");
        BaseState root = new BaseState("sm", "root") {
            @Override
            public boolean processMessage(Message msg) {
                log.add("root " + msg.what);
                return true;
            }
        };
        BaseState second = new BaseState("sm", "second") {
            @Override
            public boolean processMessage(Message msg) {
                log.add("second " + msg.what);
                return msg.what == 1;
            }
        };
        BaseState first = new BaseState("sm", "first") {
            @Override
            public boolean processMessage(Message msg) {
                if (msg.what == 1) {
                    // Event 1 is deferred here and is never logged by first or root.
                    sm.deferMessage(msg);
                } else if (msg.what == 2) {
                    sm.transitionTo(second);
                } else {
                    // Returning false for event 3 passes it to root, which logs "root 3".
                    return false;
                }
                return true;
            }
        };
        sm.addState(root);
        sm.addChildState(first, root);
        sm.addChildState(second, root);
        sm.setInitialState(first);

        // Trace: 1 is deferred, 3 goes to root, and 2 moves to second, which then gets the
        // deferred 1 and handles it, so root never sees it.
        sm.sendEvent(1);
        sm.sendEvent(3);
        sm.sendEvent(2);
        // Idling the main looper runs the queued events before the log is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("root 3", "second 1"), log);
        assertSame(second, sm.getCurrentState());
    }
}
