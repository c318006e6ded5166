/*
 * Callbacks a ProcessManager fires on step moves, unfinished steps and completion.
 */
package com.bellevik.passenger.manager;

public interface ProcessManagerInterface {
    void doProgress(ProcessEntity process);

    void unExecute(ProcessEntity process);

    void allExecuted();
}
