/*
 * Defines the event names, parameter keys and parameter values passed to logEvent. Names starting
 * with PT_ or NT_ are event ids, while type and errorcode are keys. The type values are numeric
 * strings: pickerClickedEvent sends "1", "3" or "5", and translationFailEvent picks
 * network_problem, timeout or translation_fail by exception class.
 */
package com.cylerex.translate.base.utils

const val PT_enter="PT_enter"
const val PT_lan_click="PT_lan_click"
const val type="type"
const val type_initialize="1"
const val type_gallery="2"
const val type_gallery_end="3"
const val type_camera="4"
const val type_camera_end="5"
const val PT_lan_click_success="PT_lan_click_success"
const val source_target_language="source_target_language"
const val PT_gallery_click="PT_gallery_click"
const val PT_gallery_iden_click="PT_gallery_iden_click"
const val PT_camera_iden_click="PT_camera_iden_click"
const val PT_screen_shot_iden_click="PT_screen_shot_iden_click"
const val PT_flash_click="PT_flash_click"
const val PT_camera_click="PT_camera_click"
const val PT__gallery_click_success="PT__gallery_click_success"
const val PT__camera_click_success="PT__camera_click_success"
const val PT__camera_click_fail="PT__camera_click_fail"
const val PT__gallery_click_fail="PT__gallery_click_fail"
const val errorcode="errorcode"
const val NETWORK_PROBLEM="network_problem"
const val TIMEOUT="timeout"
const val TRANSLATION_FAIL="translation_fail"
const val PT_screen_shot_click="PT_screen_shot_click"
const val NT_notification_click="NT_notification_click"
const val PT_exit="PT_exit"
const val PT_lan_click_switch="PT_lan_click_switch"
