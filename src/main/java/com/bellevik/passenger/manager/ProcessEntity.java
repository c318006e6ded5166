/*
 * Models one step of a process with an int processName key, a type (default, start or end) and an
 * executed flag. Each constructor gives the step a fresh random UUID string as oid. Equality
 * compares oid alone, so two steps built with the same name and type are still different steps
 * unless setOid gives them the same id.
 */
package com.bellevik.passenger.manager;

import java.util.UUID;

public class ProcessEntity {
    public static final int DEFAULT_TYPE = 0;
    public static final int START_TYPE = 1;
    public static final int END_TYPE = 2;
    private String oid="";
    private int processName;
    private boolean executed=false;
    private int type=DEFAULT_TYPE;

    public ProcessEntity() {
        this.oid= UUID.randomUUID().toString();
    }

    public ProcessEntity(int processName) {
        this.oid= UUID.randomUUID().toString();
        this.processName = processName;
    }

    public ProcessEntity(int processName, int type) {
        this.oid= UUID.randomUUID().toString();
        this.processName = processName;
        this.type = type;
    }

    public int getProcessName() {
        return processName;
    }

    public void setProcessName(int processName) {
        this.processName = processName;
    }

    public boolean isExecuted() {
        return executed;
    }

    public void setExecuted(boolean executed) {
        this.executed = executed;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    /**
     * Two ProcessEntity objects are equal when their oid strings match, and any other object falls
     * back to identity comparison. The manager's list contains and indexOf calls rely on this.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ProcessEntity){
            ProcessEntity that=(ProcessEntity)obj;

            return this.oid.equals(that.oid);
        }else{
            return super.equals(obj);
        }
    }
}
