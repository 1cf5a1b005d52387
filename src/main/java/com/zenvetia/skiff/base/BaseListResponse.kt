package com.zenvetia.skiff.base

import androidx.annotation.Keep

/**
 * One page of a list: the items and the paging numbers, so a caller can tell whether more remain.
 */
@Keep
data class BaseListResponse<T>(val list: List<T>?, val total: Int, val pageNum: Int, val pageSize: Int)
