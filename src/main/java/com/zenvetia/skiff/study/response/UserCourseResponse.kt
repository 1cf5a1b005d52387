package com.zenvetia.skiff.study.response

import androidx.annotation.Keep

@Keep
data class UserCourseResponse (val categoryName:String,
                               val classId:String,
                               val classStatus:String,
                               val classStatusDesc:String,
                               val courseType:String,
                               val id:String,
                               val name:String,
                               val tenantId:Long
){
        /**
         * Declared outside the constructor, so equals, hashCode and copy ignore it.
         */
        var isSelected = false

        /**
         * Appends tenantId's decimal text to id, e.g. id "12" and tenantId 3 give "123".
         */
        val courseUniqueId : String get() {
                return id + tenantId
        }
}
