package com.example.iptvplayer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ChannelManagementTabLabel(title: String) = Text(title)

@Composable
fun BroadcastInfoTabLabel(title: String) = Text(title)

@Composable
fun RetryButtonLabel() = Text("다시 시도")

@Composable
fun CancelLabel() = Text("취소")

@Composable
fun ClearRecentDialogTitle() = Text("최근 채널 삭제")

@Composable
fun ClearRecentDialogText() = Text("최근 시청한 채널 목록을 모두 지우시겠습니까?")

@Composable
fun ClearRecentConfirmLabel() = Text("삭제")

@Composable
fun ClearRecentButtonLabel() = Text("전체 삭제")

@Composable
fun ClearPastDialogIcon() = Icon(Icons.Default.Delete, contentDescription = null)

@Composable
fun ClearPastDialogTitle() = Text("지난 예약 삭제")

@Composable
fun ClearPastDialogText() = Text("종료된 예약을 모두 지우시겠습니까?")

@Composable
fun ClearPastConfirmLabel() = Text("삭제")
