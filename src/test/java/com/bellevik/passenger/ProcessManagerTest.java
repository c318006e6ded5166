/*
 * Checks ProcessManager's step bookkeeping and listener callbacks in one scenario: four steps are
 * added, with the third marked as the end step, and then finished, redone and unfinished out of
 * order. Each callback is appended to a list, so the whole sequence is compared in one final
 * assertion.
 */
package com.bellevik.passenger;

import com.bellevik.passenger.manager.ProcessEntity;
import com.bellevik.passenger.manager.ProcessManager;
import com.bellevik.passenger.manager.ProcessManagerInterface;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProcessManagerTest {

    @Test
    public void reportsTheFirstUnfinishedStepUpToTheEndStepThenAllExecuted() {
        final List<String> events = new ArrayList<>();
        ProcessManager manager = new ProcessManager();
        manager.setProcessManagerListener(new ProcessManagerInterface() {
            @Override
            public void doProgress(ProcessEntity process) {
                events.add("do " + process.getProcessName());
            }

            @Override
            public void unExecute(ProcessEntity process) {
                events.add("un " + process.getProcessName());
            }

            @Override
            public void allExecuted() {
                events.add("all");
            }
        });
        manager.add(new ProcessEntity(1, ProcessEntity.START_TYPE));
        manager.add(new ProcessEntity(2));
        manager.add(new ProcessEntity(3, ProcessEntity.END_TYPE));
        manager.add(new ProcessEntity(4));
        manager.start();
        manager.finishProcessByName(2);
        manager.finishProcessByName(1);
        manager.doOneProcessByName(3);
        manager.doOneProcessByName(1);
        manager.finishProcessByName(3);
        // Step 4 is never finished, yet all steps count as executed, because it was added after
        // the END_TYPE step.
        assertTrue(manager.isAllProcessExecuted());
        assertEquals(3, manager.getNewestProcess().getProcessName());
        // Unfinishing step 2 makes it the step getUnFinishedProcess returns, even though steps 1
        // and 3 stay finished.
        manager.unFinishProcessByName(2);
        assertEquals(2, manager.getUnFinishedProcess().getProcessName());

        assertEquals("[do 1, un 1, un 3, do 3, do 1, all, un 2]", events.toString());
    }
}
