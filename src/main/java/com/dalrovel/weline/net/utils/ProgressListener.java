/*
 * Callback that receives upload progress as a whole percentage.
 */
package com.dalrovel.weline.net.utils;

public interface ProgressListener {
    public void onTransferUpdate(int percentage);
}
