/*
 * Shared app-wide constants: asset and config paths, preference keys grouped by feature in nested
 * interfaces, and a few mutable static flags that any code may read or overwrite. The nested
 * interfaces only namespace their values, so callers reach each key as, for example,
 * SPConstant.padAdapterKey. loadEncodedPayload is the only method and builds its result from a
 * fixed byte array.
 */
package com.liulishuo.sprout;

public class GlobalConstants {
  /**
   * These three fields are not final, so they act as process-wide state: any code may reassign
   * them at run time, and readers see whatever was written last.
   */
  public static String manifestFileName = "project.manifest";
  public static int studyAlarmState = 2;
  public static boolean updateRequired = false;
  public static final String userRecordPath = "/sprout/native/user_record";
  public static final String shareVideoImageConfigPath = "/sprout-native/share_video_image_config.json";
  public static final String homeCourseListConfigPath = "/sprout-native/home_course_list_config.json";
  public static final String homeGuideConfigPath = "/sprout-native/home_guide_config.json";
  public static final String registerLevelRecommendConfigPath = "/sprout-native/register_level_recommend_config.json";
  public static final String discoveryPageGridConfigPath = "/sprout-native/discovery_page_grid_config.json";
  public static final String homeTodayClassesBizConfigPath = "/sprout-native/home_today_classes_biz_config.json";
  public static final String discoverOrderPath = "/sprout-native/discover_order.json";
  public static final String phonicsCurrentLevelKey = "phonicsCurrentLevel";
  public static final String phonicsDailyTaskLevelKey = "phonicsDailyTaskLevel";
  public static final String phonicsDailyTaskLevelEffectiveDateKey = "phonicsDailyTaskLevelEffectiveDate";
  public static final String phonicsStudyScheduleIdKey = "phonicsStudyScheduleID";

  /**
   * Fields of a nested interface are implicitly public static final, so every member of these
   * groups is a fixed constant.
   */
  public interface SPConstant {
    int statusDefault = 0;
    int statusFirst = 1;
    int statusSecond = 2;
    String aixLevelIdKey = "aix_level_id";
    String inviteGiftRedPointKey = "whether_need_show_invite_gift_red_point";
    String playerDecodeStatusKey = "player_decode_status";
    String audioMergingStatusKey = "audio_merging_status";
    String customRecommendStatusKey = "custom_recommend_status";
    String audioVolumeBoostStatusKey = "audio_volume_boost_status";
    String aixCameraRotationKey = "aix_camera_rotation";
    String padAdapterKey = "pad_adapter";
    String liveChannelChoiceKey = "LIVE_CHANNEL_CHOICE_V2";
  }

  public interface LastLoginWay {
    String lastLoginWayKey = "User_Last_Login_Way";
    String wechatLoginWay = "WeChat";
    String phoneNumLoginWay = "Phone_Num";
  }

  public interface FlutterFileManage {
    String flutterAssetDir = "flutter/asset/lingokids";
  }

  public interface NativeAbTest {
    String nativeAbTestKey = "NativeAbTest";
    String lastAbTestKey = "LastAbTest";
    int Auto = 0; //AB测试还未被赋值
    int variantOne = 1; //分组一
    int variantTwo = 2; // 分组二
  }

  public interface GameFileManage {
    String gameDebugDir = "game_debug";
    String patchDir = "game/patch";
    String userDataDir = "game/userData";
    String themeAssetDir = "game/assets/theme";
    String courseAssetDir = "game/assets/course";
    String nativeImgKey = "NATIVE_IMG";
  }

  /**
   * Decodes the fixed byte array as UTF-8 on every call; if decoding throws, the method returns an
   * empty string instead of propagating the error.
   */
  public static String loadEncodedPayload() {
    byte[] content = new byte[] {'S', 'E', 'C', 'R', 'E', 'T', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' };
    try {
      return new String(content, "utf-8");
    } catch (Exception e) {
      return "";
    }
  }
}
