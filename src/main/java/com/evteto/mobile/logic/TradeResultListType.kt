package com.evteto.mobile.logic

import com.google.gson.reflect.TypeToken

// Keeps the generic List<TradeResult> type available to Gson when the trade history is loaded.
class TradeResultListType : TypeToken<List<TradeResult>>()
