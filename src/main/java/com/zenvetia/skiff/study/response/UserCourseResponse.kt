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
         * id and tenantId's decimal text with a "-" between, e.g. id "12" and tenantId 3 give
         * "12-3", so id "1" and tenantId 23 give another id.
         */
        val courseUniqueId : String get() {
                return id + "-" + tenantId
        }
}
