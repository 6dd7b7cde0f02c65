/*
 * Builds the chat composer. InputBar registers three activity-result launchers (camera, photo
 * picker and document picker) and passes them to InputBarContent, together with the menu flag and
 * the camera URI, and draws its content in a rounded surface below any mic error. dropdownItems
 * starts those launchers from the attach menu. Each picker launch sets Picking.active first, and
 * each of the three result callbacks clears it before handing any URIs to vm.addUris. The camera
 * path depends on order: the FileProvider URI must be stored in camUri before camera.launch,
 * because the result callback gets only a success flag. The other small composables draw icons,
 * the Live label and attachment tiles, including a spinner tile for attachments still being read.
 */
package dev.zenbeno.epicai.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicNone
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.ScreenSearchDesktop
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import dev.zenbeno.epicai.Attach
import dev.zenbeno.epicai.Attachments
import dev.zenbeno.epicai.ChatViewModel
import dev.zenbeno.epicai.assist.Picking
import java.io.File

/**
 * The composer: the field, the "+" menu with its pickers, and the send / stop / mic / Live cluster.
 * compact is the assistant sheet's form; its mic input counts as coming from the assistant.
 */
@Composable
fun InputBar(
    vm: ChatViewModel,
    onMic: (() -> Unit) -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onLook: () -> Unit = { vm.lookSoon() },
    onLive: () -> Unit = { onMic { vm.startLive() } },
) {
    val cs = MaterialTheme.colorScheme
    val context = LocalContext.current
    // Whether the attach menu is open. It uses plain remember, not rememberSaveable, so the menu
    // starts closed again after a recreation.
    val menu = remember { mutableStateOf(false) }
    // Where the camera writes its photo; kept across a recreation while the camera app is open.
    val camUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    // Every picker clears Picking.active when it returns, whatever it brought back.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        Picking.active = false
        // TakePicture reports only success, not where the photo went, so the URI stored before
        // launching is read back here. A false result or a null URI adds nothing.
        val uri = camUri.value
        if (ok && uri != null) vm.addUris(listOf(uri))
    }
    // The system picker allows at most Attachments.MAX items in one pick. An empty list means the
    // user backed out, and then nothing is added.
    val photos = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(Attachments.MAX)) { uris ->
        Picking.active = false
        if (uris.isNotEmpty()) vm.addUris(uris)
    }
    val files = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        Picking.active = false
        if (uris.isNotEmpty()) vm.addUris(uris)
    }
    // The compact form uses a slightly tighter corner: 24 dp against 28 dp.
    Surface(modifier, shape = RoundedCornerShape(if (compact) 24.dp else 28.dp), color = cs.surfaceContainerHigh) {
        Column {
            // The mic's one-off error sits at the top of the composer until the next attempt.
            vm.voiceError?.let {
                Text(it, Modifier.padding(start = 22.dp, end = 16.dp, top = 10.dp), color = cs.error, style = MaterialTheme.typography.labelMedium)
            }
            // InputBarContent returns a composable function, which is invoked at once inside this
            // Column. The launchers, the menu flag and camUri are passed through to it unchanged.
            InputBarContent(vm, cs, menu, context, camera, photos, files, onLook, camUri, onSend, onMic, compact, onLive)()
        }
    }
}

/** The "+" that opens the attach menu. */
@Composable
internal fun AttachMenuIcon() {
    Icon(Icons.Rounded.Add, "Attach", tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** The attach menu: Camera, Photos, Files and Look at my screen. Each item closes the menu first. */
@Composable
internal fun dropdownItems(
    context: Context,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    photos: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    files: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    lookSoon: () -> Unit,
    vm: ChatViewModel,
    menuState: MutableState<Boolean>,
    camUri: MutableState<Uri?>,
) {
    // Nothing more can be attached once the message holds the most it can take.
    val room = vm.attachments.size < Attachments.MAX
    // Shared launch path for the three pickers: close the menu, mark a pick in progress, then
    // start the picker. If open() throws, for example ActivityNotFoundException when no app
    // handles the intent, no result callback will ever clear the flag. So it is reset here, and a
    // toast is shown.
    fun pick(what: String, open: () -> Unit) {
        menuState.value = false
        // Set before the picker covers the screen, so the assistant sheet stays open under it.
        Picking.active = true
        try {
            open()
        } catch (e: Exception) {
            Picking.active = false
            // what is worded to finish the sentence; for example, pick("photos") shows "No app
            // found for photos".
            Toast.makeText(context, "No app found for $what", Toast.LENGTH_SHORT).show()
        }
    }
    // Camera, Photos and Files are disabled when room is false, so a full attachment list cannot
    // start a picker.
    menuItem(Icons.Rounded.PhotoCamera, "Camera", room) {
        pick("the camera") {
            // The photo goes to cache/camera/, which the FileProvider shares with the camera app.
            val dir = File(context.cacheDir, "camera").apply { mkdirs() }
            // A millisecond timestamp gives each shot its own file name. The authority must match
            // a FileProvider declared for the app, or getUriForFile throws, which the try in pick
            // catches.
            val uri = FileProvider.getUriForFile(context, "dev.zenbeno.epicai.files", File(dir, "photo_${System.currentTimeMillis()}.jpg"))
            // Written before launch so the callback in InputBar can read it. InputBar holds it in
            // rememberSaveable, so it survives if the activity is recreated while the camera app
            // is open.
            camUri.value = uri
            camera.launch(uri)
        }
    }
    menuItem(Icons.Rounded.PhotoLibrary, "Photos", room) {
        // ImageOnly limits the system picker to images. The limit on how many can be picked comes
        // from the launcher's contract in InputBar.
        pick("photos") { photos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
    }
    menuItem(Icons.Rounded.AttachFile, "Files", room) {
        pick("files") { files.launch(arrayOf("*/*")) }
    }
    // This item passes true, so it stays usable when the attachment list is full. Unlike the
    // pickers, it does not set Picking.active; it only closes the menu and calls lookSoon, which
    // InputBar defaults to vm.lookSoon().
    menuItem(Icons.Rounded.ScreenSearchDesktop, "Look at my screen", true) {
        menuState.value = false
        lookSoon()
    }
}

@Composable
private fun menuItem(icon: ImageVector, label: String, enabled: Boolean, onClick: () -> Unit) {
    // The leading icon has no content description because the label already names the item. A
    // disabled item ignores taps.
    DropdownMenuItem(text = { Text(label) }, onClick = onClick, leadingIcon = { Icon(icon, null) }, enabled = enabled)
}

@Composable
internal fun StopIcon(cs: ColorScheme) {
    Icon(Icons.Rounded.Stop, "Stop", tint = cs.onPrimary)
}

@Composable
internal fun SendIcon(cs: ColorScheme) {
    Icon(Icons.Rounded.ArrowUpward, "Send", tint = cs.onPrimary)
}

@Composable
internal fun MicIcon(vm: ChatViewModel, cs: ColorScheme) {
    // Filled and tinted while listening, outlined and neutral otherwise.
    if (vm.listening) Icon(Icons.Rounded.Mic, "Stop listening", tint = cs.onPrimaryContainer)
    else Icon(Icons.Rounded.MicNone, "Voice input", tint = cs.onSurfaceVariant)
}

/** The Live pill's label. */
@Composable
internal fun LiveLabel(cs: ColorScheme) {
    Row(Modifier.padding(horizontal = 14.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.GraphicEq, null, Modifier.size(18.dp), tint = cs.primary)
        Spacer(Modifier.width(6.dp))
        Text("Live", color = cs.onSurface, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * One attachment as a square tile: its picture, or a document glyph with the name. With onRemove
 * it carries a small remove button in the corner.
 */
@Composable
internal fun AttachThumb(a: Attach, size: Dp, onRemove: (() -> Unit)? = null) {
    val cs = MaterialTheme.colorScheme
    Box(Modifier.size(size)) {
        val thumb = a.thumb
        if (thumb != null) {
            // Converting once per thumb object stops each recomposition from making a new
            // ImageBitmap from the same Android bitmap.
            val bitmap = remember(thumb) { thumb.asImageBitmap() }
            // Crop fills the square tile and cuts off whatever overflows, so wide and tall
            // pictures both fill the same size.
            Image(bitmap, a.name, Modifier.fillMaxSize().clip(RoundedCornerShape(14.dp)), contentScale = ContentScale.Crop)
        } else {
            Column(
                Modifier.fillMaxSize().clip(RoundedCornerShape(14.dp)).background(cs.surfaceContainerHighest).padding(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // Without a thumbnail, the glyph is a PDF icon when isPdf is set and a generic
                // document icon otherwise.
                Icon(if (a.isPdf) Icons.Rounded.PictureAsPdf else Icons.Rounded.Description, null, Modifier.size(22.dp), tint = cs.onSurfaceVariant)
                // Long names are cut to one line with an ellipsis, so the text never grows past
                // the fixed tile size.
                Text(a.name, color = cs.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Callers that pass no onRemove get a plain tile; UserBubble, for example, shows sent
        // attachments this way.
        if (onRemove != null) {
            // A 20 dp circle in the top-right corner. Its background is 75 percent opaque inverse
            // surface, so it stands out over both pictures and the document tile.
            Box(
                Modifier.align(Alignment.TopEnd).padding(3.dp).size(20.dp).clip(CircleShape)
                    .background(cs.inverseSurface.copy(alpha = 0.75f)).bounceClick(shape = CircleShape, onClick = onRemove),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Rounded.Close, "Remove ${a.name}", Modifier.size(14.dp), tint = cs.inverseOnSurface) }
        }
    }
}

/** The tile that stands in while [count] attachments are still being read. */
@Composable
internal fun AttachThumb(count: Int, size: Dp) {
    val cs = MaterialTheme.colorScheme
    Box(Modifier.size(size).clip(RoundedCornerShape(14.dp)).background(cs.surfaceContainerHighest), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(22.dp), color = cs.primary, strokeWidth = 2.dp)
        // A single pending item shows only the spinner. From two up, the count is drawn over it;
        // for example, 3 pending attachments show "3" inside the ring.
        if (count > 1) Text("$count", color = cs.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}
