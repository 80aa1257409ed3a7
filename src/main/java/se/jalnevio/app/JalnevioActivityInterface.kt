/*
 * Declares what the hosting activity must provide: page loading progress, load failures, titles,
 * user commands, cache update results, role changes and answers to intercepted requests. Every
 * argument is nullable, so implementations must handle null views, URLs and commands.
 */
package se.jalnevio.app

import android.content.Context
import android.webkit.WebResourceResponse

import se.jalnevio.app.common.AppCommand

/**
 * Callbacks from JalnevioWebView to the activity hosting it.
 */
interface JalnevioActivityInterface {

    fun handleUserAction(view: JalnevioWebView?, url: String?, cmd: AppCommand?): Boolean
    fun bgOnPageLoading(view: JalnevioWebView?, url: String?, title: String?, finished: Boolean): Unit
    fun bgOnPageFailed(view: JalnevioWebView?, errorCode: Int, description: String?, failingUrl: String?): Unit
    fun bgOnReceivedTitle(view: JalnevioWebView?, title: String?): Unit

    fun onCacheUpdate(success: Boolean): Unit
    fun onRoleChange(): Unit

    fun onOverrideRequest(view: JalnevioWebView?, url: String?): WebResourceResponse?

    fun getContext(): Context?

}
