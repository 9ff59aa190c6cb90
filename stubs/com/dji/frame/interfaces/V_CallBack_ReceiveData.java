package com.dji.frame.interfaces;

/**
 * Replacement for the outside framework's callback interface: code that receives data
 * asynchronously hands it to exec.
 */
public interface V_CallBack_ReceiveData {
    void exec(Object obj);
}
