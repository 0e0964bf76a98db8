/*
 * Runs each VideoUtils operation against the clip.mp4 test resource under Robolectric and checks
 * the results by decoding them with FFmpeg. Metadata and thumbnail frames come from the
 * ShadowMediaMetadataRetriever registrations made in the tests themselves. Every output file is
 * reopened through read, which yields size, video and audio length and the first picture.
 * assertClip compares size and lengths, and assertMoved compares sampled pixel colours against the
 * source. The last test snapshots the output folder to prove that rejected arguments leave no file
 * behind.
 */
package video

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever.*
import kotlinx.coroutines.*
import kotlinx.coroutines.test.setMain
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.Java2DFrameConverter
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever.*
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.abs

/** Each call on clip.mp4: 3 s of 160x120, red growing to the right, green downwards. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoUtilsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val clip = File(javaClass.getResource("/clip.mp4")!!.toURI()).path
    /**
     * A getter, so every access lists the folder anew; comparing two snapshots shows whether any
     * file was created between them.
     */
    private val outputs get() = context.getExternalFilesDir("easy_video_editor")!!.list()!!.toSet()

    private class Clip(
        val width: Int, val height: Int, val videoSeconds: Double, val audioSeconds: Double, val first: BufferedImage?
    )

    /**
     * Decodes the whole stream from fromUs, counting video frames and per-channel audio samples.
     * Lengths are counts divided by rates, e.g. 45 frames at 30 fps gives 1.5 s; coerceAtLeast
     * keeps a file with no stream of one kind at 0 instead of dividing by zero.
     */
    private fun read(path: String, fromUs: Long = 0) = FFmpegFrameGrabber(path).use { grabber ->
        grabber.start()
        grabber.timestamp = fromUs
        var frames = 0.0
        var samples = 0.0
        var first: BufferedImage? = null
        while (true) {
            val frame = grabber.grab() ?: break
            // The post-increment compares the old count, so only the first decoded picture is
            // converted and kept.
            if (frame.image != null && frames++ == 0.0) first = Java2DFrameConverter().convert(frame)
            // The first sample buffer's length divided by the channel count gives the samples one
            // channel carries in this frame.
            if (frame.samples != null) samples += frame.samples[0].limit() / grabber.audioChannels
        }
        // A file with no video reports 0 by 0, which is what the audio-only check expects.
        Clip(grabber.imageWidth, grabber.imageHeight, frames / grabber.frameRate.coerceAtLeast(1.0),
            samples / grabber.sampleRate.coerceAtLeast(1), first)
    }

    private fun assertClip(path: String, width: Int, height: Int, seconds: Double, audioSeconds: Double = seconds) {
        val clip = read(path)
        assertEquals(width to height, clip.width to clip.height)
        // Lengths only need to match within 0.1 s, leaving room for frame and audio packet
        // boundaries.
        assertEquals(seconds, clip.videoSeconds, 0.1)
        assertEquals(audioSeconds, clip.audioSeconds, 0.1)
    }

    /** The output's first frame has at (x, y) the colour of the input's at fromUs at from(x, y). */
    private fun assertMoved(output: String, fromUs: Long = 0, from: (Int, Int) -> Pair<Int, Int>) {
        val input = read(clip, fromUs).first!!
        val frame = read(output).first!!
        // Four points, one in each region, so a mirror, turn or shift shows up as a colour
        // mismatch.
        for ((x, y) in listOf(4 to 4, 115 to 10, 30 to 85, 110 to 80)) {
            val (a, b) = frame.getRGB(x, y) to from(x, y).let { (ix, iy) -> input.getRGB(ix, iy) }
            // Shifts 16, 8 and 0 pick red, green and blue; each channel may differ by under 20 to
            // allow for lossy encoding.
            assertTrue("($x, $y)", listOf(16, 8, 0).all { abs((a shr it and 255) - (b shr it and 255)) < 20 })
        }
    }

    /**
     * Blocks the test thread until the suspend call finishes, so its result or exception surfaces
     * directly.
     */
    private fun <T> run(block: suspend () -> T) = runBlocking { block() }

    /**
     * Replaces Dispatchers.Main with Unconfined, so code that switches to Main runs on the calling
     * thread.
     */
    @Before
    fun mainDispatcher() = Dispatchers.setMain(Dispatchers.Unconfined)

    @Test
    fun getVideoInfoReadsMetadataAndFileSize() {
        for ((key, value) in listOf(METADATA_KEY_DURATION to "3000", METADATA_KEY_VIDEO_WIDTH to "160",
            METADATA_KEY_VIDEO_HEIGHT to "120", METADATA_KEY_VIDEO_ROTATION to "90")) addMetadata(clip, key, value)
        // The expected size is the real file length, while the other fields come from the
        // registered metadata.
        assertEquals(VideoInfo(3000, 160, 120, 90, File(clip).length()), run { VideoUtils.getVideoInfo(context, clip) })
    }

    @Test
    fun generateThumbnailWritesJpegOfAskedSize() {
        // Only the frame at 1,000,000 µs is registered, so the request at 2000 ms below has no
        // frame and must fail.
        addFrame(clip, 1_000_000, Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888))
        // A missing side keeps the 4:3 source shape: height 60 gives 60 × 160 / 120 = 80 wide;
        // both missing keeps 160 by 120.
        val sizes = mapOf((80 to 60) to (80 to 60), (null to 60) to (80 to 60), (null to null) to (160 to 120))
        for ((asked, expected) in sizes) {
            val path = run { VideoUtils.generateThumbnail(context, clip, 1000, asked.first, asked.second) }
            assertEquals(expected, ImageIO.read(File(path)).let { it.width to it.height })
        }
        assertThrows(IllegalStateException::class.java) { run { VideoUtils.generateThumbnail(context, clip, 2000) } }
    }

    @Test
    fun trimVideoKeepsTheRangeWithAudio() {
        val trimmed = run { VideoUtils.trimVideo(context, clip, 1000, 2500) }
        assertClip(trimmed, 160, 120, 1.5)
        // Offset 1,000,000 µs, so the first output frame must match the input at the trim start.
        assertMoved(trimmed, 1_000_000) { x, y -> x to y }
    }

    @Test
    fun removeAudioFromVideoDropsTheAudioStream() {
        assertClip(run { VideoUtils.removeAudioFromVideo(context, clip) }, 160, 120, 3.0, 0.0)
    }

    @Test
    fun mergeVideosJoinsInOrderAtTheFirstSizeAndPace() {
        val fast = run { VideoUtils.adjustVideoSpeed(context, clip, 2f) }
        val fastSmall = run { VideoUtils.compressVideo(context, fast, 60) }
        // fastSmall lasts 1.5 s at 80 by 60; the merge keeps the first input's 160 by 120 and
        // lasts 3 + 1.5 = 4.5 s.
        assertClip(run { VideoUtils.mergeVideos(context, mutableListOf(clip, fastSmall)) }, 160, 120, 4.5)
    }

    @Test
    fun extractAudioWritesAudioOnly() {
        val audio = run { VideoUtils.extractAudio(context, clip) }
        assertTrue(audio.endsWith(".m4a"))
        assertClip(audio, 0, 0, 0.0, 3.0)
    }

    @Test
    fun rotateVideoTurnsClockwise() {
        val quarter = run { VideoUtils.rotateVideo(context, clip, 90f) }
        assertClip(quarter, 120, 160, 3.0)
        // A clockwise quarter turn takes output (x, y) from input (y, 119 − x); for example (4, 4)
        // reads input (4, 115).
        assertMoved(quarter) { x, y -> y to 119 - x }
        val half = run { VideoUtils.rotateVideo(context, clip, 180f) }
        assertClip(half, 160, 120, 3.0)
        assertMoved(half) { x, y -> 159 - x to 119 - y }
    }

    @Test
    fun adjustVideoSpeedChangesLengthWithAudioInStep() {
        assertClip(run { VideoUtils.adjustVideoSpeed(context, clip, 2f) }, 160, 120, 1.5)
        assertClip(run { VideoUtils.adjustVideoSpeed(context, clip, 0.5f) }, 160, 120, 6.0)
    }

    @Test
    fun compressVideoTwiceInOneSecondKeepsBothResults() {
        val first = run { VideoUtils.compressVideo(context, clip, 90) }
        val second = run { VideoUtils.compressVideo(context, clip, 60) }
        // Quality values 90 and 60 become heights at 4:3, giving 120 by 90 and 80 by 60; both
        // files must exist separately.
        assertClip(first, 120, 90, 3.0)
        assertClip(second, 80, 60, 3.0)
        assertTrue(File(first).length() < File(clip).length())
    }

    @Test
    fun flipVideoMirrors() {
        assertMoved(run { VideoUtils.flipVideo(context, clip, "horizontal") }) { x, y -> 159 - x to y }
        assertMoved(run { VideoUtils.flipVideo(context, clip, "vertical") }) { x, y -> x to 119 - y }
    }

    @Test
    fun cropVideoCutsTheCentreToTheAspectRatio() {
        addMetadata(clip, METADATA_KEY_VIDEO_WIDTH, "160")
        addMetadata(clip, METADATA_KEY_VIDEO_HEIGHT, "120")
        val square = run { VideoUtils.cropVideo(context, clip, "1:1") }
        assertClip(square, 120, 120, 3.0)
        // A square from 160 by 120 is 120 wide, cut (160 − 120) / 2 = 20 pixels in from the left.
        assertMoved(square) { x, y -> x + 20 to y }
        val wide = run { VideoUtils.cropVideo(context, clip, "16:9") }
        assertClip(wide, 160, 90, 3.0)
        // At 16:9 the full width 160 needs height 90, so (120 − 90) / 2 = 15 rows are dropped at
        // the top.
        assertMoved(wide) { x, y -> x to y + 15 }
    }

    @Test
    fun mistakesThrowBeforeAnyOutput() {
        // Made before the snapshot, so this silent file is part of before and serves as an input
        // without audio.
        val silent = run { VideoUtils.removeAudioFromVideo(context, clip) }
        val before = outputs
        for (mistake in listOf<suspend () -> Any>(
            { VideoUtils.getVideoInfo(context, "/no/such.mp4") },
            { VideoUtils.trimVideo(context, clip, -1, 1000) },
            { VideoUtils.trimVideo(context, clip, 2000, 2000) },
            { VideoUtils.mergeVideos(context, mutableListOf()) },
            { VideoUtils.extractAudio(context, silent) },
            { VideoUtils.rotateVideo(context, clip, Float.NaN) },
            { VideoUtils.adjustVideoSpeed(context, clip, 0f) },
            { VideoUtils.compressVideo(context, clip, 0) },
            { VideoUtils.flipVideo(context, clip, "diagonal") },
            { VideoUtils.cropVideo(context, clip, "16:0") },
            { VideoUtils.cropVideo(context, clip, "wide") },
            { VideoUtils.cropVideo(context, clip, "16") }
        )) assertThrows(IllegalArgumentException::class.java) { run(mistake) }
        // Any file written by a call that then threw would make the listing differ.
        assertEquals(before, outputs)
    }
}
