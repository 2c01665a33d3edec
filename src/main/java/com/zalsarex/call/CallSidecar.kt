package com.zalsarex.call

import org.json.JSONObject

/** The JSON that goes beside each recorded chunk. */
object CallSidecar {

    /** [continues] tells that the chunk carries on the call of the chunk before it. */
    fun json(startMs: Long, continues: Boolean): String =
        JSONObject().put("start", startMs).put("continues", continues).toString()
}
