/*
 * Carries the generic List<Map<String, String>> type so Gson can parse the saved key list in
 * loadKeys.
 */
package com.dornevik.crosstracerapp

import com.google.gson.reflect.TypeToken

class KeyListTypeToken : TypeToken<List<Map<String, String>>>()
