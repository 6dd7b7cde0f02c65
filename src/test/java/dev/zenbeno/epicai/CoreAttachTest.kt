package dev.zenbeno.epicai

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import dev.zenbeno.epicai.CoreKit.app
import dev.zenbeno.epicai.CoreKit.requests
import dev.zenbeno.epicai.CoreKit.until
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Files picked (or shared: MainActivity hands them to addUris): read in, sent with the message, or
 * refused with a reason. PDFs are left out: PdfRenderer can't open a file under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoreAttachTest {
    @Before fun setUp() = CoreKit.fresh()
    @After fun tearDown() = CoreKit.end()

    private fun file(name: String, bytes: ByteArray): Uri {
        val f = File(app.cacheDir, "camera/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        return FileProvider.getUriForFile(app, "dev.zenbeno.epicai.files", f)
    }

    @Test
    fun pickedImageAndTextGoWithTheMessage() {
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uris = listOf(file("photo.png", png), file("notes.txt", "Buy milk\nand bread".toByteArray()))
        val vm = ChatViewModel(app)
        vm.addUris(uris)
        until { vm.attaching == 0 && (vm.attachments.size == 2 || vm.attachError != null) }
        assertNull(vm.attachError)
        assertEquals(listOf("photo.png", "notes.txt"), vm.attachments.map { it.name })
        vm.send("")
        until { !vm.sending }
        val user = vm.chat.messages[0]
        assertEquals("What can you tell me about this?", user.text)
        assertEquals(2, user.attachments.size)
        assertTrue(vm.attachments.isEmpty())
        val sent = requests().getJSONObject(0).getJSONArray("messages")
        assertTrue(sent.getJSONObject(0).getString("content").contains("--- notes.txt ---\nBuy milk\nand bread"))
        val parts = sent.getJSONObject(1).getJSONArray("content")
        assertEquals(2, parts.length())
        val url = parts.getJSONObject(1).getJSONObject("image_url").getString("url")
        assertTrue(url.startsWith("data:image/jpeg;base64,"))
        // The picture is see-through: the model gets it on white, not on black.
        val jpeg = android.util.Base64.decode(url.substringAfter(","), android.util.Base64.DEFAULT)
        assertTrue((BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).getPixel(0, 0) and 0xff) > 240)
        // An unreadable file is refused with its reason above the composer; adding more clears it.
        vm.addUris(listOf(file("data.bin", ByteArray(100))))
        until { vm.attaching == 0 && vm.attachError != null }
        assertEquals("epic AI can't read “data.bin” yet. Images, PDFs and text files work.", vm.attachError)
        assertTrue(vm.attachments.isEmpty())
        // A file deleted since it was picked is named in a sentence, not in the system's error.
        vm.addUris(listOf(file("deleted.txt", "x".toByteArray()).also { File(app.cacheDir, "camera/deleted.txt").delete() }))
        until { vm.attaching == 0 && vm.attachError != null }
        assertEquals("Couldn't open “deleted.txt”.", vm.attachError)
        vm.addUris(listOf(file("more.txt", "x".toByteArray())))
        until { vm.attachments.size == 1 }
        assertNull(vm.attachError)
        // A file shared to the app is attached once, though the screen turns after.
        val share = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file("shared.txt", "Buy milk".toByteArray()))
        val ctl = Robolectric.buildActivity(MainActivity::class.java, share).setup()
        val shown = ViewModelProvider(ctl.get())[ChatViewModel::class.java]
        until { shown.attaching == 0 && shown.attachments.size == 1 }
        ctl.recreate()
        until { shown.attaching == 0 }
        assertEquals(listOf("shared.txt"), ViewModelProvider(ctl.get())[ChatViewModel::class.java].attachments.map { it.name })
    }
}
