/*
 * Renders a scrolling pane that gets a video from one of three sources and hands it to the video
 * object held by the store. A camera launcher and a file-picker launcher both pass the returned
 * URI to openLocal. Server footage comes from the video object's footage list and footageError,
 * Refresh calls loadFootage, and tapping a row calls openServer. The launchers are registered
 * while composing, and only their click handlers start them. A missing camera app is reported
 * through the store's message field.
 */
package com.altavel.sift

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Lets the user shoot or pick a phone video, or open footage already on the server. */
@Composable
private fun PickPane(store: Store) {
    val video = store.video
    // GetContent gives null when the user backs out of the picker, so only a real selection
    // reaches openLocal.
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri -> if (uri != null) video.openLocal(uri) }

    val captureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val uri = result.data?.data
        // A capture counts only if the camera returned RESULT_OK and put a URI in its result
        // Intent. A cancelled recording, or one with no data URI, is dropped without a message.
        if (result.resultCode == Activity.RESULT_OK && uri != null) video.openLocal(uri)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Play a video, touch the thing you care about, confirm what the " +
                "server found, then the server scans the footage for the best " +
                "frames of it.",
            color = Pal.dim, fontSize = 14.sp,
        )

        Button(
            onClick = {
                try {
                    // Launching throws ActivityNotFoundException when no installed app handles
                    // ACTION_VIDEO_CAPTURE, so the launch is wrapped and does not crash the pane.
                    captureLauncher.launch(
                        Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE),
                    )
                } catch (_: ActivityNotFoundException) {
                    // The failure is shown through the shared store message rather than inside
                    // this pane.
                    store.message = "No camera app on this device"
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
        ) { Text("Shoot a video with the camera") }

        Button(
            onClick = { pickLauncher.launch("video/*") },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
        ) { Text("Pick a video from your phone") }

        Text(
            "Phone videos play from the phone and upload to the Sift server on " +
                "your network in the background.",
            color = Pal.dim, fontSize = 13.sp,
        )

        HorizontalDivider(color = Pal.line)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("ON THE SERVER", color = Pal.dim, fontSize = 13.sp,
                modifier = Modifier.weight(1f))
            TextButton(onClick = { video.loadFootage() }) { Text("Refresh") }
        }

        val footageError = video.footageError
        // The error text takes priority, so the empty-list hint appears only when there is no
        // error and the list is empty.
        if (footageError != null) {
            Text(footageError, color = Pal.bad, fontSize = 14.sp)
            Text(
                "Check the server address in Settings, then tap Refresh.",
                color = Pal.dim, fontSize = 13.sp,
            )
        } else if (video.footage.isEmpty()) {
            Text("No footage on the server yet.", color = Pal.dim)
        }

        // The rows are drawn whatever the error state, so any clips already in the footage list
        // stay visible and tappable next to an error.
        video.footage.forEach { clip ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { video.openServer(clip) }
                    .padding(vertical = 8.dp)
            ) {
                Text(clip.name, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The duration is scaled by 1000 and truncated to a Long before it reaches clock,
                // so 12.3456 becomes 12345.
                Text(
                    "${clock((clip.duration * 1000).toLong())} \u00b7 ${clip.width}\u00d7${clip.height} " +
                        "\u00b7 ${mb(clip.size)} \u00b7 streamed",
                    color = Pal.dim, fontSize = 13.sp,
                )
            }
            HorizontalDivider(color = Pal.line)
        }
    }
}
