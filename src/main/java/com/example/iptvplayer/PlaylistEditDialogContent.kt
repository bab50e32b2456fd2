/*
 * Renders a form that creates a new playlist or edits an existing one, reading and writing three
 * MutableState values that the caller owns, so the typed values live outside this class. A radio
 * row switches between typing an M3U URL and picking a file through the supplied launcher. Both
 * sources share the same m3uUrl state. The save button builds a Playlist from the current state
 * and passes it to onSave. Delete and cancel only invoke their callbacks.
 */
package com.example.iptvplayer

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A null playlist means create mode, and it changes the title, hides the delete button and makes
 * save construct a fresh Playlist.
 */
class PlaylistEditDialogContent(
    private val playlist: Playlist?,
    private val nameState: MutableState<String>,
    private val isUrlModeState: MutableState<Boolean>,
    private val m3uUrlState: MutableState<String>,
    private val fileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val onDismiss: () -> Unit,
    private val onDelete: (Playlist) -> Unit,
    private val onSave: (Playlist) -> Unit
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = if (playlist == null) "새 플레이리스트" else "플레이리스트 수정",
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(modifier = Modifier.height(16.dp))
            OutlinedTextField(
                value = nameState.value,
                onValueChange = { nameState.value = it },
                label = { Text("이름") },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(12.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Each radio button and its label set the same flag, so tapping either the circle
                // or the text selects that mode.
                RadioButton(selected = isUrlModeState.value, onClick = { isUrlModeState.value = true })
                Text(text = "URL 주소", modifier = Modifier.clickable { isUrlModeState.value = true })
                Spacer(modifier = Modifier.width(16.dp))
                RadioButton(selected = !isUrlModeState.value, onClick = { isUrlModeState.value = false })
                Text(text = "저장된 파일", modifier = Modifier.clickable { isUrlModeState.value = false })
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Switching modes does not clear m3uUrlState, so a value entered in one mode stays in
            // place and is what save uses unless it is replaced.
            if (isUrlModeState.value) {
                OutlinedTextField(
                    value = m3uUrlState.value,
                    onValueChange = { m3uUrlState.value = it },
                    label = { Text("M3U URL") },
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                Button(
                    onClick = { fileLauncher.launch(arrayOf("*/*")) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer,
                        contentColor = MaterialTheme.colorScheme.onSecondaryContainer
                    )
                ) {
                    Text("파일 선택")
                }
                if (m3uUrlState.value.isNotEmpty() && m3uUrlState.value.startsWith("content://")) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "선택됨: ..." + m3uUrlState.value.takeLast(20),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.End
            ) {
                // Delete is offered only when an existing playlist is being edited, and that
                // original object is what gets passed to onDelete.
                if (playlist != null) {
                    TextButton(onClick = { onDelete(playlist) }) { Text("삭제") }
                }
                TextButton(onClick = onDismiss) { Text("취소") }
                Button(
                    onClick = {
                        val updated = playlist?.copy(
                            name = nameState.value,
                            m3uUrl = m3uUrlState.value
                        ) ?: Playlist(
                            name = nameState.value,
                            m3uUrl = m3uUrlState.value
                        )
                        onSave(updated)
                    }
                ) { Text("저장") }
            }
        }
    }
}
