/*
 * Result of DrasarenApi.resolveStream as read by Gson; every field is nullable, so absent keys
 * arrive as null.
 */
package com.drasaren.app.data.remote.drasaren

import com.google.gson.annotations.SerializedName

data class VfDto(
    @SerializedName("streamUrl") val streamUrl: String?,
    @SerializedName("lang") val lang: String?,
    @SerializedName("allSubtitles") val allSubtitles: List<SubtitleDto>?,
    @SerializedName("error") val error: String?,
)
