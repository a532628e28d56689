/*
 * Package-private interface of three save calls, one returning the data as an Object.
 */
package com.galmetix.haixiu.publish.view;

interface ISave {
    public Object saveData();
    public void startSave();
    public void endSave();
}
