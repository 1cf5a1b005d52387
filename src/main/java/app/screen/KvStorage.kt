/*
 * Persists the signed-in user's fields and the video download cache in the default MMKV instance
 * under fixed string keys. Token and user id are written by their own setters and profile fields
 * by saveUserInfo. clearUserData removes all six user keys together and then stops push delivery.
 * The download cache is kept as one Gson JSON string keyed by group, and it is read back either as
 * DownloadItem lists or converted into DownloadingItem objects.
 */
package app.screen

import app.download.DownloadItem
import app.download.DownloadingItem
import com.mob.pushsdk.MobPush
import com.zenvetia.skiff.user.response.UserInfoResponse
import com.tencent.mmkv.MMKV
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object KvStorage {
    val kv: MMKV = MMKV.defaultMMKV()

    fun clearUserData() {
        kv.apply {
            remove("user_token")
            remove("user_id")
            remove("user_avatarUrl")
            remove("user_nickName")
            remove("user_mobile")
            remove("user_melsanor_userid")
        }
        MobPush.stopPush()
    }


    fun saveUserInfo(userInfo: UserInfoResponse) {
        kv.apply {
            encode("user_avatarUrl", userInfo.avatarUrl)
            encode("user_nickName", userInfo.nickName)
            encode("user_mobile", userInfo.mobile)
            encode("user_melsanor_userid", userInfo.melsanorUserId)
        }
    }

    fun saveToken(token: String) {
        kv.encode("user_token", token)
    }

    fun saveUserId(id: Long) {
        kv.encode("user_id", id)

    }

    fun saveDownloadCache(list: Map<String, List<DownloadItem>>) {
        val json = Gson().toJson(list)
        kv.encode("video_download_cache", json)
    }

    fun loadDownloadCache(): LinkedHashMap<String, List<DownloadItem>> {
        val kvString = kv.decodeString("video_download_cache", "")
        // A missing key decodes to the empty default, so an absent cache and an empty one both
        // return an empty map without calling Gson.
        if (kvString.isNullOrEmpty()) {
            return LinkedHashMap();
        }
        val map = Gson().fromJson<Map<String, List<DownloadItem>>>(
            kvString,
            DownloadMapTypeToken().type)
        return map.mapValuesTo(LinkedHashMap<String, List<DownloadItem>>()) { it.value.toMutableList() }
    }

    fun loadDownloadCacheEntries(): LinkedHashMap<String, MutableList<DownloadingItem>> {
        val kvString = kv.decodeString("video_download_cache", "")
        if (kvString.isNullOrEmpty()) {
            Logger.logDebug("storage","视频下载-提取成功:空");
            return LinkedHashMap();
        }
        val map = Gson().fromJson<Map<String, List<DownloadItem>>>(
            kvString,
            DownloadEntryMapTypeToken().type)
        Logger.logDebug("storage","提取成功:"+map.size);
        // Each stored DownloadItem becomes a new DownloadingItem with only title, url, filePath,
        // taskId and coverUrl copied. Groups are put into a LinkedHashMap in the parsed map's
        // iteration order.
        return map.mapValuesTo(LinkedHashMap<String, MutableList<DownloadingItem>>()) {
           it.value.mapTo(ArrayList<DownloadingItem>()) {
               val item= DownloadingItem();
               item.title=it.title;
               item.url=it.url;
               item.filePath=it.filePath;
               item.taskId=it.taskId;
               item.coverUrl=it.coverUrl;
               item
           }
        }
    }


    class DownloadEntryMapTypeToken : TypeToken<Map<String, List<DownloadItem>>>()

    class DownloadMapTypeToken : TypeToken<Map<String, List<DownloadItem>>>()

}
