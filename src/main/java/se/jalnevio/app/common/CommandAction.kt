/*
 * Pairs an ActionType with an optional URL and Intent. The secondary constructor sets all three,
 * while the primary constructor leaves url and intent null.
 */
package se.jalnevio.app.common

import android.content.Intent

class CommandAction(val action: ActionType) {

    enum class ActionType {
        OPEN_SELF,
        OPEN_INTENT,
        OPEN_RESULT_INTENT,
        CLOSE,
        CLOSE_WITH_RESULT,
        SIGN_OUT,
        NONE
    };

    var url:String? = null

    var intent:Intent? = null

    constructor(action: ActionType, url:String?, intent:Intent?):this(action){
        this.url = url
        this.intent = intent
    }
}
