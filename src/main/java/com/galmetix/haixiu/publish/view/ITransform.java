/*
 * Package-private interface for scaling, rotating, dragging by int deltas and toggling an edit
 * state.
 */
package com.galmetix.haixiu.publish.view;

interface ITransform {
    public void scaleTo(float scale);
    public void rotateTo(float rotate);
    public void dragBy(int deltaX, int deltaY);
    public void changeEditState(boolean newState);
}
