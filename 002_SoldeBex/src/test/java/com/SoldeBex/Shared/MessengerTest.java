/*
 * Checks that Messenger delivers broadcasts on the Swing event thread, once per listener and in
 * the order they were sent.
 */
package com.SoldeBex.Shared;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MessengerTest {

    @Test
    void messagesReachListenersOnTheEventThreadInOrder() throws Exception {
        List<String> heard = new ArrayList<>();
        Messenger.Listener listener = (message, sender, data) -> {
            assertTrue(SwingUtilities.isEventDispatchThread());
            // Bin3DSelected carries its two numbers as an int array, recorded here as 4/7.
            String payload = data instanceof int[] ? ((int[]) data)[0] + "/" + ((int[]) data)[1] : String.valueOf(data);
            heard.add(message + ":" + sender + ":" + payload);
        };
        Messenger.singleton().addListener(listener);
        // The same listener is added twice, yet the expected list has one entry per message, so
        // duplicates must not double deliveries.
        Messenger.singleton().addListener(listener);

        Messenger.broadcast(Messenger.Message.ColumnsModified, null, null);
        Messenger.broadcastShotSelected("map", 12);
        Messenger.broadcastBin3DSelected("map", 4, 7);
        // The last broadcast runs on the event thread through invokeAndWait; the test relies on
        // all four messages, including those sent from the test thread, being heard by the time
        // this returns.
        SwingUtilities.invokeAndWait(() -> Messenger.broadcastReloadAllGathers("dialog"));

        assertEquals(List.of("ColumnsModified:null:null", "ShotSelected:map:12", "Bin3DSelected:map:4/7",
                "ReloadAllGathers:dialog:null"), heard);
    }
}
