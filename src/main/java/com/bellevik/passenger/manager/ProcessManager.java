/*
 * Keeps an ordered list of steps and tracks progress through it. start moves to the first step,
 * and doOneProcess moves to any listed step and notifies the listener. The finish and unfinish
 * methods flip one step's executed flag and then rescan the list, which sets unFinishedProcess and
 * allProcessExecuted and calls either unExecute or allExecuted. newestProcess remembers the
 * furthest list position visited. Steps must be added before start, because add creates the list
 * lazily and start, doOneProcess and reset do nothing while it is null.
 */
package com.bellevik.passenger.manager;

import java.util.ArrayList;
import java.util.List;

public class ProcessManager {
    private ProcessManagerInterface mProcessManagerListener=null;
    private ProcessEntity currentProcess=null;
    private ProcessEntity newestProcess=null;
    private ProcessEntity unFinishedProcess=null;
    private List<ProcessEntity> processEntities=null;
    private boolean allProcessExecuted=false;

    public void setProcessManagerListener(ProcessManagerInterface mProcessManagerListener) {
        this.mProcessManagerListener = mProcessManagerListener;
    }

    public void add(ProcessEntity newProcess){
        if (this.processEntities==null){
            this.processEntities=new ArrayList<>();
        }

        this.processEntities.add(newProcess);
    }

    /**
     * Clears every executed flag and all tracked positions but keeps the steps themselves; with no
     * list yet it changes nothing.
     */
    public void reset(){
        if (this.processEntities!=null){
            for (ProcessEntity tempProcess:this.processEntities) {
                tempProcess.setExecuted(false);
            }

            allProcessExecuted=false;
            currentProcess=null;
            newestProcess=null;
            unFinishedProcess=null;
        }
    }

    /**
     * Points current, newest and unfinished at the first added step, then runs it so the
     * listener's doProgress fires for that step; an empty or missing list is ignored.
     */
    public void start(){
        if (this.processEntities!=null && this.processEntities.size()>=1){
            currentProcess=this.processEntities.get(0);
            newestProcess=this.processEntities.get(0);
            unFinishedProcess=this.processEntities.get(0);

            doOneProcess(this.processEntities.get(0));
        }
    }

    public void doOneProcessByName(int processName){
        if (this.processEntities!=null) {
            for (ProcessEntity entity : this.processEntities) {
                if (entity.getProcessName()==processName){
                    doOneProcess(entity);
                    return;
                }
            }
        }
    }

    /**
     * Steps not in the list, matched by oid, are ignored without notifying the listener. Current
     * is set before updateNewestProcess runs because that method compares current's index against
     * newest's.
     */
    public void doOneProcess(ProcessEntity process){
        if (this.processEntities!=null && this.processEntities.contains(process)) {
            currentProcess=process;
            updateNewestProcess();

            if (mProcessManagerListener!=null){
                mProcessManagerListener.doProgress(process);
            }
        }
    }

    public void finishProcessByName(int processName){
        for (ProcessEntity entity : this.processEntities) {
            if (entity.getProcessName()==processName){
                updateProcessExecuteState(entity,true);
                break;
            }
        }
    }

    public void unFinishProcessByName(int processName){
        for (ProcessEntity entity : this.processEntities) {
            if (entity.getProcessName() == processName) {
                updateProcessExecuteState(entity,false);
                break;
            }
        }
    }

    /**
     * Sets the flag on the listed step, then scans from the front; the first step not executed is
     * reported via unExecute, stored as unFinishedProcess, and ends the scan. For example, with
     * the steps at indexes 0 to 3 executed and index 4 not, the step at index 4 is reported.
     */
    public void updateProcessExecuteState(ProcessEntity process,boolean executed){
        if (this.processEntities.contains(process)){
            this.processEntities.get(this.processEntities.indexOf(process)).setExecuted(executed);
        }

        for (ProcessEntity entity:this.processEntities) {
            if (!entity.isExecuted()){
                if (this.mProcessManagerListener != null) {
                    this.mProcessManagerListener.unExecute(entity);
                }

                unFinishedProcess=entity;
                allProcessExecuted=false;
                return;
            }

            // Steps after the first END_TYPE step are never checked, so an unexecuted step placed
            // after it does not stop allExecuted from firing.
            if (entity.getType()== ProcessEntity.END_TYPE){
                break;
            }
        }

        unFinishedProcess=null;
        allProcessExecuted=true;
        if (this.mProcessManagerListener != null) {
            this.mProcessManagerListener.allExecuted();
        }
    }

    private ProcessEntity checkUnExecuteProcess(ProcessEntity baseProcess){
        ProcessEntity newUnFinisheProcess=baseProcess;
        for (ProcessEntity entity:this.processEntities) {
            if (entity.equals(baseProcess)){
                break;
            }

            if (!entity.isExecuted()){
                newUnFinisheProcess=entity;
                break;
            }
        }

        return newUnFinisheProcess;
    }

    public ProcessEntity getCurrentProcess() {
        return currentProcess;
    }

    public ProcessEntity getNewestProcess() {
        return newestProcess;
    }

    public ProcessEntity getUnFinishedProcess() {
        return unFinishedProcess;
    }

    public boolean isAllProcessExecuted() {
        return allProcessExecuted;
    }

    /**
     * indexOf returns -1 for a null newest, so the first visited step always becomes newest. After
     * that, newest only moves forward: visiting index 3 after index 1 makes index 3 newest, and
     * going back to index 0 leaves it at 3.
     */
    private void updateNewestProcess(){
        if (this.processEntities!=null) {
            int currentIndex = this.processEntities.indexOf(currentProcess);
            int newestIndex=this.processEntities.indexOf(this.newestProcess);

            if (currentIndex>newestIndex) {
                this.newestProcess = this.currentProcess;
            }
        }
    }

    /**
     * Returns the first step whose processName equals the argument, or null when none match.
     */
    public ProcessEntity getProcessByName(int processName){
        ProcessEntity processEntity=null;
        for (ProcessEntity temp:this.processEntities) {
            if (temp.getProcessName()==processName){
                processEntity=temp;
                break;
            }
        }
        return processEntity;
    }
}
