/*
 * Turns a JSON description of one recorded utterance into a protobuf-encoded UserAudioMeta batch
 * for upload. buildRequestBody adds the uploaded file's qiniuUrl to the JSON and wraps the bytes
 * from buildEncodedAudioMeta as an octet-stream. buildEncodedAudioMeta fills a shared
 * UserAudioMeta builder with device, user, score and timing data, then takes exactly one of three
 * branches (AIX, Lingokids or default) to attach the business-specific audio message and kind. The
 * getString, getInt, getLong and getFloat helpers turn missing, JSON-null or unparsable values
 * into empty or zero defaults.
 */
package com.liulishuo.sprout.qiniuhelper

import android.content.Context
import com.google.gson.JsonObject
import com.liulishuo.sprout.R
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.jsonparse.GsonCommonUtils
import com.liulishuo.sprout.utils.DeviceUtil
import com.liulishuo.sprout.utils.FingerPrintHelper
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.TimeUtil
import com.liulishuo.sprout.utils.UserAgentUtil
import data_event.AppId
import data_event.Business
import data_event.Platform
import java.util.ArrayList
import java.util.TimeZone
import java.util.UUID
import okhttp3.MediaType
import okhttp3.RequestBody
import sprout.data_event.core_course.ActivityType
import sprout.data_event.useraudio.LLXAudio
import sprout.data_event.useraudio.PackedUserAudioMeta
import sprout.data_event.useraudio.RecordTime
import sprout.data_event.useraudio.Score
import sprout.data_event.useraudio.SproutAixAudio
import sprout.data_event.useraudio.SproutAudio
import sprout.data_event.useraudio.SproutLingokidsAudio
import sprout.data_event.useraudio.UserAudioMeta

/**
 * Builder for wrapper pb class.
 */
object BuildUserAudio {

  private const val TAG = "BuildUserAudio"
  /**
   * Bucket name formatted into the qiniu_audio_collect_uri string together with the file name
   * taken from qiniuUrl.
   */
  private const val BUCKET_NAME = "sprout-audio"

  /**
   * Generate encoded byte[] for pb.
   */
  fun buildEncodedAudioMeta(context: Context, videoParam: JsonObject): ByteArray {
    // Returns the encoded bytes of a PackedUserAudioMeta holding exactly one UserAudioMeta. Which
    // audio message is set depends on the keys present: sproutAixAudio is checked first, then
    // sproutLingokidsAudio, and anything else becomes SPROUT_PHONICS sprout_audio.
    SproutLog.d(TAG, "videoParam: $videoParam")
    // blockingGet blocks the calling thread until the user source emits. The cast yields null for
    // a non-User value, and a null user later makes user?.id!! throw, so a signed-in User is a
    // precondition.
    val user = UserManager.userMaybe.blockingGet() as? User
    // Hashes the bytes of a fresh random UUID, so each call gets a new fingerprint even for
    // identical input.
    val fingerprint = FingerPrintHelper
        .generateFingerprint(UUID.randomUUID().toString().toByteArray()).toLong()
    val metaList: MutableList<UserAudioMeta> = ArrayList()

    val scoreBuilder = Score.Builder()
    // The "score" key must be present: a missing key gives null here and the isJsonNull call
    // fails, while an explicit JSON null just skips the scorer output.
    if (!videoParam["score"].isJsonNull) {
      val dolemgoScore = sprout.data_event.dolemgo.Score.Builder()
          .version(getString(videoParam["score"].asJsonObject, "version"))
          .locale(getString(videoParam["score"].asJsonObject, "locale"))
          .overall(getFloat(videoParam["score"].asJsonObject, "overall"))
          .pronunciation(getFloat(videoParam["score"].asJsonObject, "pronunciation"))
          .avgkws(getFloat(videoParam["score"].asJsonObject, "avgkws"))
          .tempo(getFloat(videoParam["score"].asJsonObject, "tempo"))
          .stress(getFloat(videoParam["score"].asJsonObject, "stress"))
          .accuracy(getFloat(videoParam["score"].asJsonObject, "accuracy"))
          .integrity(getFloat(videoParam["score"].asJsonObject, "integrity"))
          .confidence(getFloat(videoParam["score"].asJsonObject, "confidence"))
          .fluency(getFloat(videoParam["score"].asJsonObject, "fluency"))
      // Score fields missing from the JSON become 0 or "" through the helpers rather than being
      // left unset.
      scoreBuilder.scorer_output(dolemgoScore.build())
    }
    // The timezone is fixed to GMT+8 rather than taken from the device: its rawOffset of
    // 28,800,000 ms divided by 3,600,000 gives 8.
    val recordTime = RecordTime.Builder()
        .timezone(TimeZone.getTimeZone("GMT+8").rawOffset / (60 * 60 * 1000))
        .timestamp_usec(currentMicros())

    val userAudioMetaBuilder = UserAudioMeta.Builder()

    // An empty or absent spokenText falls back to audioText; if both are missing, spoken_text is
    // "".
    var spokenText = getString(videoParam, "spokenText")
    if (spokenText.isEmpty()) {
      spokenText = getString(videoParam, "audioText")
    }
    userAudioMetaBuilder
        .app_id(AppId.Kind.SPROUT)
        .app_version(UserAgentUtil.getVersionName(context))
        .device_id(DeviceUtil.getDeviceId(context))
        .os_version(UserAgentUtil.getOsVersion())
        .user_login(user?.login?.toLong())
        .fingerprint(fingerprint)
        .user_id(DeviceUtil.parseUserId(user?.id!!))
        .score(scoreBuilder.build())
        .record_time(recordTime.build())
        .spoken_text(spokenText)
        .duration_sec(getFloat(videoParam, "durationSec"))

    val qiNiuParts = getString(videoParam, "qiniuUrl").split("/").toTypedArray()
    val audioUri = context.getString(R.string.qiniu_audio_collect_uri, BUCKET_NAME, qiNiuParts.last())

    val resourceBuilder = SproutAixAudio.Resource.Builder()
    // AIX branch. It needs sproutAixAudio to hold a "resource" object, because the lookup on the
    // next lines is not null-checked.
    if (videoParam.has("sproutAixAudio") && !videoParam["sproutAixAudio"].isJsonNull) {
      SproutLog.d(TAG, "build sprout_aix_audio")
      // set aix kind here
      val metaKind = getInt(videoParam, "metaKind")
      // metaKind 23 maps to SPROUT_AIX_TRIAL_SESSION and 15 to SPROUT_AIX. Any other value,
      // including 0 for a missing key, also becomes SPROUT_AIX but is logged as an error.
      if (metaKind == 23) {
        userAudioMetaBuilder.kind(Business.Kind.SPROUT_AIX_TRIAL_SESSION)
      } else if (metaKind == 15) {
        userAudioMetaBuilder.kind(Business.Kind.SPROUT_AIX)
      } else {
        userAudioMetaBuilder.kind(Business.Kind.SPROUT_AIX)
        SproutLog.e(TAG, "unsupported metaKind $metaKind")
      }

      // Each resource sub-object present in the JSON sets its own field on resourceBuilder, but
      // all of them write llx activity_id. When several are present, the last one in the order
      // aiClass, xClass, aiHomework, yClass, preview, training decides activity_id.
      val llxAudioBuilder = LLXAudio.Builder()
      val aiClassBuilder = SproutAixAudio.Resource.AIClass.Builder()
      val xClassBuilder = SproutAixAudio.Resource.XClass.Builder()
      val aiHomeworkBuilder = SproutAixAudio.Resource.AIHomework.Builder()
      val yClassBuilder = SproutAixAudio.Resource.YClass.Builder()
      val previewBuilder = SproutAixAudio.Resource.Preview.Builder()
      val trainingBuilder = SproutAixAudio.Resource.Training.Builder()
      val aixAudioRes = videoParam["sproutAixAudio"].asJsonObject["resource"].asJsonObject
      // Every sub-object is read only when its key exists and is not JSON null, so absent types
      // leave their resource field unset.
      if (aixAudioRes.has("aiClass") && !aixAudioRes["aiClass"].isJsonNull) {
        aiClassBuilder
            .ai_class_id(getLong(aixAudioRes["aiClass"].asJsonObject, "aiClassId"))
            .activity_group_id(getLong(aixAudioRes["aiClass"].asJsonObject, "activityGroupId"))
            .activity_id(getLong(aixAudioRes["aiClass"].asJsonObject, "activityId"))
            .activity_part_id(getString(aixAudioRes["aiClass"].asJsonObject, "activityPartId"))
            .lesson_id(getLong(aixAudioRes["aiClass"].asJsonObject, "lessonId"))
            .level_id(getLong(aixAudioRes["aiClass"].asJsonObject, "levelId"))
            .module_id(getLong(aixAudioRes["aiClass"].asJsonObject, "moduleId"))
            .round(getInt(aixAudioRes["aiClass"].asJsonObject, "round"))
            .segment_id(getLong(aixAudioRes["aiClass"].asJsonObject, "segmentId"))
            .unit_id(getLong(aixAudioRes["aiClass"].asJsonObject, "unitId"))
        resourceBuilder.ai_class(aiClassBuilder.build())
        llxAudioBuilder.activity_id(getLong(aixAudioRes["aiClass"].asJsonObject, "activityId"))
      }
      if (aixAudioRes.has("xClass") && !aixAudioRes["xClass"].isJsonNull) {
        xClassBuilder
            .x_class_id(getLong(aixAudioRes["xClass"].asJsonObject, "xClassId"))
            .activity_group_id(getLong(aixAudioRes["xClass"].asJsonObject, "activityGroupId"))
            .activity_id(getLong(aixAudioRes["xClass"].asJsonObject, "activityId"))
            .activity_part_id(getString(aixAudioRes["xClass"].asJsonObject, "activityPartId"))
            .lesson_id(getLong(aixAudioRes["xClass"].asJsonObject, "lessonId"))
            .level_id(getLong(aixAudioRes["xClass"].asJsonObject, "levelId"))
            .module_id(getLong(aixAudioRes["xClass"].asJsonObject, "moduleId"))
            .round(getInt(aixAudioRes["xClass"].asJsonObject, "round"))
            .segment_id(getLong(aixAudioRes["xClass"].asJsonObject, "segmentId"))
            .unit_id(getLong(aixAudioRes["xClass"].asJsonObject, "unitId"))
        resourceBuilder.x_class(xClassBuilder.build())
        llxAudioBuilder.activity_id(getLong(aixAudioRes["xClass"].asJsonObject, "activityId"))
      }
      if (aixAudioRes.has("aiHomework") && !aixAudioRes["aiHomework"].isJsonNull) {
        aiHomeworkBuilder
            .ai_homework_id(getLong(aixAudioRes["aiHomework"].asJsonObject, "aiHomeworkId"))
            .activity_group_id(getLong(aixAudioRes["aiHomework"].asJsonObject, "activityGroupId"))
            .activity_id(getLong(aixAudioRes["aiHomework"].asJsonObject, "activityId"))
            .activity_part_id(getString(aixAudioRes["aiHomework"].asJsonObject, "activityPartId"))
            .lesson_id(getLong(aixAudioRes["aiHomework"].asJsonObject, "lessonId"))
            .level_id(getLong(aixAudioRes["aiHomework"].asJsonObject, "levelId"))
            .module_id(getLong(aixAudioRes["aiHomework"].asJsonObject, "moduleId"))
            .round(getInt(aixAudioRes["aiHomework"].asJsonObject, "round"))
            .segment_id(getLong(aixAudioRes["aiHomework"].asJsonObject, "segmentId"))
            .unit_id(getLong(aixAudioRes["aiHomework"].asJsonObject, "unitId"))
        resourceBuilder.ai_homework(aiHomeworkBuilder.build())
        llxAudioBuilder.activity_id(getLong(aixAudioRes["aiHomework"].asJsonObject, "activityId"))
      }
      if (aixAudioRes.has("yClass") && !aixAudioRes["yClass"].isJsonNull) {
        yClassBuilder
            .y_class_id(getLong(aixAudioRes["yClass"].asJsonObject, "yClassId"))
            .activity_group_id(getLong(aixAudioRes["yClass"].asJsonObject, "activityGroupId"))
            .activity_id(getLong(aixAudioRes["yClass"].asJsonObject, "activityId"))
            .activity_part_id(getString(aixAudioRes["yClass"].asJsonObject, "activityPartId"))
            .lesson_id(getLong(aixAudioRes["yClass"].asJsonObject, "lessonId"))
            .level_id(getLong(aixAudioRes["yClass"].asJsonObject, "levelId"))
            .module_id(getLong(aixAudioRes["yClass"].asJsonObject, "moduleId"))
            .round(getInt(aixAudioRes["yClass"].asJsonObject, "round"))
            .segment_id(getLong(aixAudioRes["yClass"].asJsonObject, "segmentId"))
            .unit_id(getLong(aixAudioRes["yClass"].asJsonObject, "unitId"))
        resourceBuilder.y_class(yClassBuilder.build())
        llxAudioBuilder.activity_id(getLong(aixAudioRes["yClass"].asJsonObject, "activityId"))
      }
      if (aixAudioRes.has("preview") && !aixAudioRes["preview"].isJsonNull) {
        // Preview and training share the BasicClass shape: their own id (previewId or trainingId)
        // goes into class_id, and the result is wrapped in the type-specific builder.
        val basicClassBuilder = SproutAixAudio.Resource.BasicClass.Builder()
        basicClassBuilder.class_id(getLong(aixAudioRes["preview"].asJsonObject, "previewId"))
        basicClassBuilder.activity_group_id(getLong(aixAudioRes["preview"].asJsonObject, "activityGroupId"))
        basicClassBuilder.activity_id(getLong(aixAudioRes["preview"].asJsonObject, "activityId"))
        basicClassBuilder.activity_part_id(getString(aixAudioRes["preview"].asJsonObject, "activityPartId"))
        basicClassBuilder.lesson_id(getLong(aixAudioRes["preview"].asJsonObject, "lessonId"))
        basicClassBuilder.level_id(getLong(aixAudioRes["preview"].asJsonObject, "levelId"))
        basicClassBuilder.module_id(getLong(aixAudioRes["preview"].asJsonObject, "moduleId"))
        basicClassBuilder.round(getInt(aixAudioRes["preview"].asJsonObject, "round"))
        basicClassBuilder.segment_id(getLong(aixAudioRes["preview"].asJsonObject, "segmentId"))
        basicClassBuilder.unit_id(getLong(aixAudioRes["preview"].asJsonObject, "unitId"))
        previewBuilder.basic_class(basicClassBuilder.build())
        resourceBuilder.preview(previewBuilder.build())
        llxAudioBuilder.activity_id(getLong(aixAudioRes["preview"].asJsonObject, "activityId"))
      }
      if (aixAudioRes.has("training") && !aixAudioRes["training"].isJsonNull) {
        val basicClassBuilder = SproutAixAudio.Resource.BasicClass.Builder()
        basicClassBuilder.class_id(getLong(aixAudioRes["training"].asJsonObject, "trainingId"))
        basicClassBuilder.activity_group_id(getLong(aixAudioRes["training"].asJsonObject, "activityGroupId"))
        basicClassBuilder.activity_id(getLong(aixAudioRes["training"].asJsonObject, "activityId"))
        basicClassBuilder.activity_part_id(getString(aixAudioRes["training"].asJsonObject, "activityPartId"))
        basicClassBuilder.lesson_id(getLong(aixAudioRes["training"].asJsonObject, "lessonId"))
        basicClassBuilder.level_id(getLong(aixAudioRes["training"].asJsonObject, "levelId"))
        basicClassBuilder.module_id(getLong(aixAudioRes["training"].asJsonObject, "moduleId"))
        basicClassBuilder.round(getInt(aixAudioRes["training"].asJsonObject, "round"))
        basicClassBuilder.segment_id(getLong(aixAudioRes["training"].asJsonObject, "segmentId"))
        basicClassBuilder.unit_id(getLong(aixAudioRes["training"].asJsonObject, "unitId"))
        trainingBuilder.basic_class(basicClassBuilder.build())
        resourceBuilder.training(trainingBuilder.build())
        llxAudioBuilder.activity_id(getLong(aixAudioRes["training"].asJsonObject, "activityId"))
      }
      // Age comes from the first child of the current user. It is 0 when there is no user or
      // child, or when the birthday is null or empty.
      val age = UserManager.getCurrentUser()
          ?.children?.firstOrNull().let {
            val birthday = it?.birthday
            if (birthday.isNullOrEmpty()) 0 else TimeUtil.getAgeFromBirthday(birthday)
          }
      // The first resource_kind(AUDIO) is replaced by the later resource_kind call, so the JSON's
      // resourceKind value is what ends up in the message.
      llxAudioBuilder.resource_kind(LLXAudio.Resource.Kind.AUDIO)
          .type(ActivityType.Enum.fromValue(getInt(videoParam, "activityType")))
          .audio_id(getString(videoParam, "audioId"))
          .resource_kind(LLXAudio.Resource.Kind.fromValue(getInt(videoParam, "resourceKind")))
      userAudioMetaBuilder.sprout_aix_audio(
        SproutAixAudio.Builder()
            .audio_text(getString(videoParam, "audioText"))
            .llx_audio(llxAudioBuilder.build())
            .child_age(age)
            .ua_qiniu_uri(audioUri)
            .platform(Platform.Kind.ANDROID)
            .resource(resourceBuilder.build())
            .build()
      )
    } else if (videoParam.has("sproutLingokidsAudio") && !videoParam["sproutLingokidsAudio"].isJsonNull) {
      // Lingokids branch, always kind SPROUT_LINGOKIDS.
      SproutLog.d(TAG, "build Lingokids audio")
      // set kind here
      userAudioMetaBuilder.kind(Business.Kind.SPROUT_LINGOKIDS)

      val compatReadersBuilder = SproutLingokidsAudio.Resource.CompatReaders.Builder()
      // The sproutLingokidsAudio.resource.compatReaders path must exist.
      val compatReaders = videoParam.getAsJsonObject("sproutLingokidsAudio")
          .getAsJsonObject("resource")
          .getAsJsonObject("compatReaders")
      // These fields bypass the lenient helpers: a missing key gives null and .asLong fails,
      // instead of defaulting to 0 as elsewhere.
      compatReadersBuilder
          .activity_group_id(compatReaders["activityGroupId"].asLong)
          .activity_id(compatReaders["activityId"].asLong)
          .episode_id(compatReaders["episodeId"].asLong)
          .lesson_id(compatReaders["lessonId"].asLong)
          .sentence_index(compatReaders["sentenceIndex"].asLong)
      val lingoKidsAudioResource =
          SproutLingokidsAudio.Resource.Builder()
              .compat_readers(compatReadersBuilder.build())
              .build()

      val llxAudioBuilder = LLXAudio.Builder()

      // resourceId is written to both audio_id and video_clip_id, whatever the resource kind.
      llxAudioBuilder
          .audio_id(getString(videoParam, "resourceId"))
          .activity_id(getLong(videoParam, "activityId"))
          .resource_kind(LLXAudio.Resource.Kind.AUDIO)
          .type(ActivityType.Enum.fromValue(getInt(videoParam, "activityType")))
          .video_clip_id(getString(videoParam, "resourceId"))

      userAudioMetaBuilder.sprout_lingokids_audio(
          SproutLingokidsAudio.Builder()
              .llx_audio(llxAudioBuilder.build())
              .audio_text(getString(videoParam, "audioText"))
              .platform(Platform.Kind.ANDROID)
              .resource(lingoKidsAudioResource)
              .ua_qiniu_uri(audioUri)
              .build()
      )
    } else {
      // Default branch for any input without an AIX or Lingokids object, always kind
      // SPROUT_PHONICS.
      SproutLog.d(TAG, "build sprout_audio")
      // set kind here
      userAudioMetaBuilder.kind(Business.Kind.SPROUT_PHONICS)

      val llxAudioBuilder = LLXAudio.Builder()
          .resource_kind(LLXAudio.Resource.Kind.fromValue(getInt(videoParam, "resourceKind")))
          .type(ActivityType.Enum.fromValue(getInt(videoParam, "activityType")))
          .activity_id(getLong(videoParam, "activityId"))
      // resourceId goes to audio_id when resourceKind equals AUDIO's value, or to video_clip_id
      // when it equals VIDEO_CLIP's value. Any other kind leaves both unset.
      if (LLXAudio.Resource.Kind.AUDIO.value == getInt(videoParam, "resourceKind")) {
        llxAudioBuilder.audio_id(getString(videoParam, "resourceId"))
      }
      if (LLXAudio.Resource.Kind.VIDEO_CLIP.value == getInt(videoParam, "resourceKind")) {
        llxAudioBuilder.video_clip_id(getString(videoParam, "resourceId"))
      }
      // The resource kind here comes from sproutResourceKind, a separate key from the resourceKind
      // used for the LLX audio.
      userAudioMetaBuilder.sprout_audio(
        SproutAudio.Builder()
            .ua_qiniu_uri(audioUri)
            .llx_audio(llxAudioBuilder.build())
            .milestone_id(getLong(videoParam, "milestoneId"))
            .session_id(getLong(videoParam, "sessionId"))
            .resource_kind(
              SproutAudio.Resource.Kind.fromValue(getInt(videoParam, "sproutResourceKind"))
            )
            .audio_text(getString(videoParam, "audioText"))
            .platform(Platform.Kind.ANDROID)
            .build()
      )
    }

    // The list only ever holds this one meta. It is logged as JSON before encoding.
    metaList.add(userAudioMetaBuilder.build())
    SproutLog.i(TAG, "result: ${GsonCommonUtils.toJson(metaList)}")
    // Wraps the list in PackedUserAudioMeta and returns its protobuf encoding, the byte form sent
    // by buildRequestBody.
    return PackedUserAudioMeta(metaList).newBuilder().build()
        .encode()
  }

  /**
   * The body of the user-audio meta upload: meta, with the uploaded file's qiniuUrl put in, as an
   * encoded octet-stream.
   */
  fun buildRequestBody(context: Context, qiniuUrl: String, meta: JsonObject): RequestBody {
    // Mutates the caller's meta object: it keeps the qiniuUrl property after the call, and an
    // existing value is overwritten.
    meta.addProperty("qiniuUrl", qiniuUrl)
    return RequestBody.create(MediaType.parse("application/octet-stream"), buildEncodedAudioMeta(context, meta))
  }

  /**
   * Returns the string value, or "" when the key is missing, JSON null, empty, or cannot be read
   * as a string. Read errors are printed and swallowed instead of thrown.
   */
  fun getString(jsonObject: JsonObject, key: String): String {
    try {
      if (jsonObject.has(key) && !jsonObject[key].isJsonNull) {
        // Gson's asString also converts primitives, so a number 12 comes back as "12".
        return if (jsonObject[key].asString?.isNotEmpty() == true) {
          jsonObject[key].asString
        } else {
          ""
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return ""
  }

  /**
   * Returns 0 for a missing, null or unparsable value, so callers cannot tell an absent value from
   * a real 0. Gson parses numeric strings, so "12" gives 12.
   */
  private fun getInt(jsonObject: JsonObject, key: String): Int {
    try {
      if (jsonObject.has(key) && !jsonObject[key].isJsonNull) {
        return jsonObject[key].asInt
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return 0
  }

  /**
   * Same contract as getInt, with 0L as the fallback. It serves as the default for every id field.
   */
  private fun getLong(jsonObject: JsonObject, key: String): Long {
    try {
      if (jsonObject.has(key) && !jsonObject[key].isJsonNull) {
        return jsonObject[key].asLong
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return 0L
  }

  /**
   * Same contract as getInt, with 0F as the fallback. Every missing score component becomes 0.
   */
  private fun getFloat(jsonObject: JsonObject, key: String): Float {
    try {
      if (jsonObject.has(key) && !jsonObject[key].isJsonNull) {
        return jsonObject[key].asFloat
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return 0F
  }

  /**
   * Microsecond timestamp used for record_time: wall-clock milliseconds times 1000, plus the
   * sub-millisecond part of nanoTime.
   */
  fun currentMicros(): Long {
    val currentTimeMillis = System.currentTimeMillis()
    val nanoTime = System.nanoTime()
    // sub-millisecond part is taken from nanoTime
    return currentTimeMillis * 1000L + (nanoTime - nanoTime / 1000000L * 1000000L) / 1000L
  }
}
