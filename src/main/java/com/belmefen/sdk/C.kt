package com.belmefen.sdk

class C(@JvmField val a: Marigold.MarigoldHandler<String?>?) :
    com.belmefen.sdk.internal.i.f<com.belmefen.sdk.internal.c.l> {
    /**
     * With no handler the result is dropped. Otherwise result.a() goes to onSuccess, and it may be
     * null.
     */
    override suspend fun a(result: com.belmefen.sdk.internal.c.l) {
        if (a != null) a.onSuccess(result.a())
    }
}
