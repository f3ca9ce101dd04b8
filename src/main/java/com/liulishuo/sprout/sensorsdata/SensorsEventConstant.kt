/*
 * Holds event names and position codes as compile-time string constants, so all tracking calls
 * share one spelling for each event.
 */
package com.liulishuo.sprout.sensorsdata

/**
 * Each value is the exact event name sent to the SDK, and its case is kept as written. The aix
 * constants mix lowercase and capitalised names, so changing a value's case or spelling sends a
 * different event name.
 */
object SensorsEventConstant {

    const val LOGIN_SUCCESS = "LoginSuccess"
    const val PARENT_CENTER_SOURCE_SHOW = "ParentCenterSourceShow"
    const val PARENT_CENTER_CLICK = "ParentCenterClick"
    const val LEARNING_PAGE_CLICK = "LearningPageClick"
    const val LEARNING_PAGE_SOURCE_SHOW = "LearningPageSourceShow"
    const val EXPLORE_PAGE_CLICK = "ExplorePageClick"
    const val EXPLORE_PAGE_SOURCE_SHOW = "ExplorePageSourceShow"
    const val USER_LOGIN_CONFIRM = "UserLoginConfirm"
    const val USER_GUIDE_QUESTION_PAGE_VIEW = "UserGuideQuestionPageView"
    const val USER_GUIDE_QUESTION_CLICK = "UserGuideQuestionClick"
    const val SYSTEM_AUDIO_PLAYER = "SystemAudioPlayer"
    const val CREATE_ORDER_SUCCESS = "CreateOrderSuccess"
    const val APP_TO_WECHAT_MINI_PROGRAM = "AppToWechatMiniProgram"
    const val DIVA_ENTRANCE_PAGE_VIEW = "DivaEntrancePageView"
    const val DIVA_ENTRANCE_CLICK = "DivaEntranceClick"
    const val UPLOAD_DEVICE = "UploadDevice"
    const val THIRD_PARTY_PAY_PAGE_VIEW = "ThirdPartyPayPageView"
    const val THIRD_PARTY_PAY_PAGE_CLICK = "ThirdPartyPayPageClick"
    const val LEAVE_WINDOW_PAY_PAGE_VIEW = "LeaveWindowPayPageView"
    const val LEAVE_WINDOW_PAY_PAGE_CLICK = "LeaveWindowPayPageClick"
    const val AIX_STUCK = "aixStuck"
    const val AIX_PERF_REPORT = "aixPerfReport"
    const val AIX_PLAYBACK_ERROR = "aixPlaybackError"
    const val AIX_SELECT_CHANNEL = "aixSelectChannel"
    const val AIX_CAMERA_NOT_AVAILABLE = "AixCameraNotAvailable"
    const val LEARN_TAB_PHOTOS_SCAN = "LearnTabPhotosScan"
    const val LEARN_TAB_PHOTOS_CLICK = "LearnTabPhotosClick"
    const val HOME_PAGE_CLICK = "HomePageClick"
    const val COURSE_PAGE_CLICK = "CoursePageClick"
    const val COURSE_PAGE_SHOW = "CoursePageShow"
    const val FM_SONG_STUDY = "FMSongStudy"


    /**
     * Position codes are numeric strings rather than numbers, so passing one through pair yields a
     * StringValue, not a NumberValue. Each constant's name repeats its own value.
     */
    object Position {
        const val POSITION_1044 = "1044"
        const val POSITION_1008 = "1008"
        const val POSITION_1005 = "1005"
        const val POSITION_1006 = "1006"
        const val POSITION_1022 = "1022"
        const val POSITION_1023 = "1023"
        const val POSITION_10125 = "10125"
        const val POSITION_10133 = "10133"
        const val POSITION_10076 = "10076"
        const val POSITION_7001 = "7001"
        const val POSITION_7003 = "7003"
        const val POSITION_1054 = "1054"
        const val POSITION_1042 = "1042"
        const val POSITION_1043 = "1043"
    }
}
