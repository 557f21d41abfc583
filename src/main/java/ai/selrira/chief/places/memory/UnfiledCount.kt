package ai.selrira.chief.places.memory

import ai.selrira.chief.contract.pre

/** A count of what is unfiled; `more` says there are more than counted. */
class UnfiledCount(val n: Int, val more: Boolean) { init { pre(n >= 0) { "a count is not negative" } } }
