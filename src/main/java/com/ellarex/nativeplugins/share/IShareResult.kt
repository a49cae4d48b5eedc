/*
 * Callback that receives a share status code and the chosen target's name.
 */
package com.ellarex.nativeplugins.share

interface IShareResult{
    fun onShareCompleted(result: Int,shareTarget:String)
}
