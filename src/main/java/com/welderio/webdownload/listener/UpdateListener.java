/*
 * Single callback carrying an action code, two integers and an object.
 */
package com.welderio.webdownload.listener;

public interface UpdateListener {
    public void onUpdate(int action, int arg1, int arg2, Object obj);
}
