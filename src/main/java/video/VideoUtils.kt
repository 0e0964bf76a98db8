package video

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.MediaMetadataRetriever.OPTION_CLOSEST
import android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_AAC
import org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_H264
import org.bytedeco.javacv.FFmpegFrameFilter
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.FFmpegFrameRecorder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt

/**
 * All members live in the companion object, so callers use VideoUtils.name without an instance.
 * Each edit follows the same order: a prepare step, then output setup, then the final step on the
 * main dispatcher.
 */
class VideoUtils {
    companion object {
        /**
         * Create a thumbnail from a video.
         * @param context The context
         * @param videoPath The path of the video
         * @param positionMs The position in the video to create the thumbnail (in ms)
         * @param width Optional thumbnail width
         * @param height Optional thumbnail height
         * @param exactFrame Whether the exact frame at the position should be used
         * @param quality The image quality
         * @return The path of the generated thumbnail
         */
        suspend fun generateThumbnail(
            context: Context,
            videoPath: String,
            positionMs: Long,
            width: Int? = null,
            height: Int? = null,
            exactFrame: Boolean = false,
            quality: Int = 80
        ): String = withContext(Dispatchers.Default) {
            // Arguments follow extractThumbnail's own order, with quality before width and height
            // and context last, which differs from this function's parameter order.
            extractThumbnail(
                videoPath,
                positionMs,
                quality,
                width,
                height,
                exactFrame,
                context
            )
        }

        /**
         * Get information about a video.
         * Runs on a background thread.
         * @param context The context
         * @param videoPath The path of the video
         * @return The video information
         */
        suspend fun getVideoInfo(context: Context, videoPath: String): VideoInfo =
            withContext(Dispatchers.Default) {
                readVideoInfo(videoPath)
            }

        /**
         * Trim a video
         * @param context The context
         * @param videoPath The path of the video to trim
         * @param startTimeMs The start time in milliseconds
         * @param endTimeMs The end time in milliseconds
         * @return The path of the trimmed video
         */
        suspend fun trimVideo(
            context: Context,
            videoPath: String,
            startTimeMs: Long,
            endTimeMs: Long
        ): String {
            // These withContext calls run one after another, each suspending until its block
            // finishes. If the prepare step throws, no output file is set up and the final step
            // never runs.
            withContext(Dispatchers.Default) {
                prepareTrim(startTimeMs, endTimeMs, videoPath)
            }

            val outputFile = withContext(Dispatchers.Default) {
                createTrimOutputFile(context)
            }

            // This block runs on the main thread, so any blocking work inside trimVideoFile stalls
            // the UI until it returns.
            return withContext(Dispatchers.Main) {
                trimVideoFile(videoPath, startTimeMs, endTimeMs, context, outputFile)
            }
        }

        /**
         * Remove audio from a video
         * @param context The context
         * @param videoPath The path of the video
         * @return The path of the video without audio
         */
        suspend fun removeAudioFromVideo(
            context: Context,
            videoPath: String,
        ): String {
            withContext(Dispatchers.Default) {
                prepareAudioRemoval(videoPath)
            }

            val outputFile = withContext(Dispatchers.Default) {
                createAudioRemovalOutputFile(context)
            }

            return withContext(Dispatchers.Main) {
                removeAudioTrack(videoPath, context, outputFile)
            }
        }

        /**
         * Merge videos
         * @param context The context
         * @param videoPaths The list of paths of the videos
         * @return The path of the merged video
         */
        suspend fun mergeVideos(
            context: Context,
            videoPaths: MutableList<String>
        ): String {
            // The same list object goes to prepareMerge and mergeVideoFiles, so any change
            // prepareMerge makes to it is visible to the merge.
            withContext(Dispatchers.Default) {
                prepareMerge(videoPaths)
            }

            val outputFile = withContext(Dispatchers.Default) {
                createMergeOutputFile(context)
            }

            return withContext(Dispatchers.Main) {
                mergeVideoFiles(videoPaths, context, outputFile)
            }
        }

        /**
         * Extract audio from a video
         * @param context The context
         * @param videoPath The path of the video
         * @return The path of the extracted audio
         */
        suspend fun extractAudio(
            context: Context,
            videoPath: String,
        ): String {
            withContext(Dispatchers.Default) {
                prepareAudioExtraction(videoPath)
            }

            val outputFile = withContext(Dispatchers.Default) {
                createAudioOutputFile(context)
            }

            return withContext(Dispatchers.Main) {
                extractAudioTrack(videoPath, context, outputFile)
            }
        }

        /**
         * Rotate a video
         * @param context The context
         * @param videoPath The path of the video
         * @param rotationDegrees The rotation angle in degrees
         * @return The path of the rotated video
         */
        suspend fun rotateVideo(
            context: Context,
            videoPath: String,
            rotationDegrees: Float
        ): String {
            withContext(Dispatchers.Default) {
                prepareRotation(videoPath, rotationDegrees)
            }

            val outputFile = withContext(Dispatchers.Default) {
                createRotationOutputFile(context)
            }

            return withContext(Dispatchers.Main) {
                rotateVideoFile(videoPath, rotationDegrees, context, outputFile)
            }
        }

        /**
         * Adjust video speed
         * @param context The context
         * @param videoPath The path of the video
         * @param speedMultiplier The speed adjustment factor
         * @return The path of the speed-adjusted video
         */
        suspend fun adjustVideoSpeed(
            context: Context,
            videoPath: String,
            speedMultiplier: Float
        ): String {
            withContext(Dispatchers.Default) {
                prepareSpeedAdjustment(videoPath, speedMultiplier)
            }

            val outputFile = withContext(Dispatchers.Default) {
                createSpeedOutputFile(context)
            }

            return withContext(Dispatchers.Main) {
                applySpeedAdjustment(videoPath, speedMultiplier, context, outputFile)
            }
        }

        /**
         * Compress a video
         * @param context The context
         * @param videoPath The path of the video
         * @param targetHeight Target height of the compressed video
         * @return The path of the compressed video
         */
        suspend fun compressVideo(
            context: Context,
            videoPath: String,
            targetHeight: Int = 720
        ): String {
            withContext(Dispatchers.Default) {
                prepareCompression(videoPath, targetHeight)
            }

            // getExternalFilesDir returns null when shared storage is unavailable, and the !! then
            // throws NullPointerException before any output file is chosen.
            val folder = context.getExternalFilesDir("easy_video_editor")!!
            // Locale.US keeps the timestamp digits ASCII whatever the device locale is. The format
            // resolves only to the second.
            val startTimeStamp =
                SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(Date())
            // The name has the form VID_<timestamp>_<hash>_<uuid>.mp4. hashCode can be negative, so
            // the name may contain "-<digits>". The random UUID keeps two calls with the same path in
            // the same second apart.
            val compressedFilePath =
                folder.absolutePath + File.separator + "VID_$startTimeStamp" + "_" + videoPath.hashCode() + "_" +
                    UUID.randomUUID() + ".mp4"
            val compressedFile = File(compressedFilePath)

            // A file left under the same name is removed so the compression starts without it. The
            // result of delete is not checked.
            if (compressedFile.exists()) {
                compressedFile.delete()
            }

            // compressedFilePath and compressedFile point to the same file. Both are passed so the
            // final step can use either form.
            return withContext(Dispatchers.Main) {
                compressVideoFile(targetHeight, context, videoPath, compressedFilePath, compressedFile)
            }
        }

        /**
         * Flip a video
         * @param context The context
         * @param videoPath The path of the video
         * @param flipDirection The direction in which to flip the video
         * @return The path of the flipped video
         */
        suspend fun flipVideo(
            context: Context,
            videoPath: String,
            flipDirection: String
        ): String {
            withContext(Dispatchers.Default) {
                prepareFlip(videoPath, flipDirection)
            }

            val outputFile = withContext(Dispatchers.Default) {
                createFlipOutputFile(context)
            }

            return withContext(Dispatchers.Main) {
                flipVideoFile(videoPath, flipDirection, context, outputFile)
            }
        }

        /**
         * Crop a video
         * @param context The context
         * @param videoPath The path of the video
         * @param aspectRatio Aspect ratio as "width:height" (e.g., "16:9")
         * @return The path of the cropped video
         */
        suspend fun cropVideo(
            context: Context,
            videoPath: String,
            aspectRatio: String
        ): String {
            withContext(Dispatchers.Default) {
                prepareCrop(videoPath, aspectRatio)
            }

            val outputFile = withContext(Dispatchers.Default) {
                createCropOutputFile(context)
            }

            // Get video dimensions for cropping
            val retriever = MediaMetadataRetriever()
            val (width, height) = withContext(Dispatchers.Default) {
                readVideoDimensions(retriever, videoPath)
            }

            // Parse the requested aspect ratio
            val (widthRatio, heightRatio) = aspectRatio.split(":").map { it.toFloat() }

            // prepareCrop has rejected any part that is not a positive number, so neither ratio is 0.
            val targetAspectRatio = widthRatio / heightRatio
            val videoAspectRatio = width / height

            // Scale factors that bring the video to the target aspect ratio
            val (scaleWidth, scaleHeight) = if (videoAspectRatio > targetAspectRatio) {
                1.0f to videoAspectRatio / targetAspectRatio
            } else {
                // Here videoAspectRatio is at most targetAspectRatio, so for positive ratios this
                // quotient is at least 1. Across both branches one factor is always exactly 1 and
                // the other is never below 1.
                targetAspectRatio / videoAspectRatio to 1.0f
            }

            return withContext(Dispatchers.Main) {
                cropVideoFile(videoPath, scaleWidth, scaleHeight, context, outputFile)
            }
        }

        private val flipFilters = mapOf("horizontal" to "hflip", "vertical" to "vflip")

        /** A prepare step's check, before any output is made. */
        private fun requireVideoFile(videoPath: String, valid: Boolean = true, mistake: String = "") {
            require(File(videoPath).isFile) { "No video file at $videoPath" }
            require(valid) { mistake }
        }

        /** A new file with a name of its own in the outputs' folder. */
        private fun newOutputFile(context: Context, prefix: String = "VID_", suffix: String = ".mp4") =
            File.createTempFile(prefix, suffix, context.getExternalFilesDir("easy_video_editor")!!)

        private fun <T> retrieve(
            videoPath: String, retriever: MediaMetadataRetriever, read: MediaMetadataRetriever.() -> T
        ): T {
            requireVideoFile(videoPath)
            try {
                retriever.setDataSource(videoPath)
                return retriever.read()
            } finally {
                retriever.release()
            }
        }

        private fun MediaMetadataRetriever.number(key: Int) = extractMetadata(key)?.toLong() ?: 0L

        private fun readVideoInfo(videoPath: String) = retrieve(videoPath, MediaMetadataRetriever()) {
            VideoInfo(
                number(MediaMetadataRetriever.METADATA_KEY_DURATION),
                number(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt(),
                number(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt(),
                number(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION).toInt(),
                File(videoPath).length()
            )
        }

        private fun readVideoDimensions(retriever: MediaMetadataRetriever, videoPath: String) =
            retrieve(videoPath, retriever) {
                number(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toFloat() to
                    number(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toFloat()
            }

        private fun extractThumbnail(
            videoPath: String,
            positionMs: Long,
            quality: Int,
            width: Int?,
            height: Int?,
            exactFrame: Boolean,
            context: Context
        ): String {
            val option = if (exactFrame) OPTION_CLOSEST else OPTION_CLOSEST_SYNC
            val frame = retrieve(videoPath, MediaMetadataRetriever()) { getFrameAtTime(positionMs * 1000, option) }
                ?: throw IllegalStateException("No frame at $positionMs ms in $videoPath")
            // One size alone keeps the frame's proportions.
            val thumbWidth = width ?: height?.let { frame.width * it / frame.height } ?: frame.width
            val thumbHeight = height ?: (frame.height * thumbWidth / frame.width)
            val file = newOutputFile(context, "IMG_", ".jpg")
            val thumbnail = Bitmap.createScaledBitmap(frame, thumbWidth, thumbHeight, true)
            file.outputStream().use { thumbnail.compress(Bitmap.CompressFormat.JPEG, quality, it) }
            return file.absolutePath
        }

        /** Every edit, off the caller's thread: the inputs in turn through FFmpeg's filters into one file. */
        private suspend fun transcode(
            inputs: List<String>, outputFile: File, videoFilter: String? = null, audioFilter: String? = null,
            withVideo: Boolean = true, withAudio: Boolean = true, startMs: Long = 0, endMs: Long = Long.MAX_VALUE,
            speed: Float = 1f, bitrateScale: Double = 1.0
        ): String = withContext(Dispatchers.IO) {
            var recorder: FFmpegFrameRecorder? = null
            var inputStartFrame = 0
            for (input in inputs) FFmpegFrameGrabber(input).use { grabber ->
                grabber.start()
                if (startMs > 0) grabber.timestamp = startMs * 1000
                val (width, height, channels) = Triple(grabber.imageWidth, grabber.imageHeight, grabber.audioChannels)
                val filter = FFmpegFrameFilter(videoFilter, audioFilter, width, height, channels)
                filter.frameRate = grabber.frameRate
                filter.sampleRate = grabber.sampleRate
                filter.start()
                val bitsPerPixel = grabber.videoBitrate * bitrateScale / (width * height)
                // The recorder takes the size that comes out of the filter; it scales later inputs to it.
                val output = recorder
                    ?: FFmpegFrameRecorder(outputFile, filter.imageWidth, filter.imageHeight, channels).apply {
                        if (!withVideo) imageWidth = 0
                        if (!withAudio) audioChannels = 0
                        videoCodec = AV_CODEC_ID_H264
                        audioCodec = AV_CODEC_ID_AAC
                        frameRate = grabber.frameRate * speed
                        sampleRate = grabber.sampleRate
                        audioBitrate = grabber.audioBitrate
                        videoBitrate = (bitsPerPixel * imageWidth * imageHeight).toInt()
                        start()
                    }
                recorder = output
                do {
                    val frame = grabber.grabFrame(withAudio, withVideo, true, false)
                        ?.takeIf { it.timestamp / 1000 < endMs }
                    filter.push(frame) // null ends the filter's input and lets it flush
                    while (true) {
                        val filtered = filter.pull() ?: break
                        if (filtered.image != null) {
                            // Each picture takes the frame of its own time, whatever its input's frame rate.
                            val seconds = (filtered.timestamp - startMs * 1000) / speed / 1e6
                            val slot = inputStartFrame + (seconds * output.frameRate).roundToInt()
                            if (slot < output.frameNumber) continue
                            output.frameNumber = slot
                        }
                        output.record(filtered)
                    }
                } while (frame != null)
                inputStartFrame = output.frameNumber
                filter.close()
            }
            recorder!!.close()
            outputFile.absolutePath
        }

        private fun prepareTrim(startTimeMs: Long, endTimeMs: Long, videoPath: String) =
            requireVideoFile(videoPath, startTimeMs >= 0 && endTimeMs > startTimeMs, "Trim needs 0 <= start < end")

        private fun createTrimOutputFile(context: Context) = newOutputFile(context)

        private suspend fun trimVideoFile(
            videoPath: String, startTimeMs: Long, endTimeMs: Long, context: Context, outputFile: File
        ) = transcode(listOf(videoPath), outputFile, startMs = startTimeMs, endMs = endTimeMs)

        private fun prepareAudioRemoval(videoPath: String) = requireVideoFile(videoPath)

        private fun createAudioRemovalOutputFile(context: Context) = newOutputFile(context)

        private suspend fun removeAudioTrack(videoPath: String, context: Context, outputFile: File) =
            transcode(listOf(videoPath), outputFile, withAudio = false)

        private fun prepareMerge(videoPaths: MutableList<String>) {
            require(videoPaths.isNotEmpty()) { "No videos to merge" }
            videoPaths.forEach { requireVideoFile(it) }
        }

        private fun createMergeOutputFile(context: Context) = newOutputFile(context)

        private suspend fun mergeVideoFiles(videoPaths: MutableList<String>, context: Context, outputFile: File) =
            transcode(videoPaths, outputFile)

        private fun prepareAudioExtraction(videoPath: String) {
            requireVideoFile(videoPath)
            require(FFmpegFrameGrabber(videoPath).use { it.start(); it.hasAudio() }) { "No audio in $videoPath" }
        }

        private fun createAudioOutputFile(context: Context) = newOutputFile(context, "AUD_", ".m4a")

        private suspend fun extractAudioTrack(videoPath: String, context: Context, outputFile: File) =
            transcode(listOf(videoPath), outputFile, withVideo = false)

        private fun prepareRotation(videoPath: String, rotationDegrees: Float) =
            requireVideoFile(videoPath, rotationDegrees.isFinite(), "Rotation must be finite")

        private fun createRotationOutputFile(context: Context) = newOutputFile(context)

        /** Turns the video clockwise in a frame that holds all of it. */
        private suspend fun rotateVideoFile(
            videoPath: String, rotationDegrees: Float, context: Context, outputFile: File
        ): String {
            val angle = "$rotationDegrees*PI/180"
            return transcode(listOf(videoPath), outputFile, "rotate=$angle:ow=rotw($angle):oh=roth($angle)")
        }

        private fun prepareSpeedAdjustment(videoPath: String, speedMultiplier: Float) =
            requireVideoFile(videoPath, speedMultiplier > 0, "Speed must be above 0")

        private fun createSpeedOutputFile(context: Context) = newOutputFile(context)

        /** The frames play at the new rate, the audio through atempo, which takes 0.5 to 100 at a time. */
        private suspend fun applySpeedAdjustment(
            videoPath: String, speedMultiplier: Float, context: Context, outputFile: File
        ): String {
            var tempo = speedMultiplier
            var halves = ""
            while (tempo < 0.5f) {
                halves += "atempo=0.5,"
                tempo /= 0.5f
            }
            return transcode(listOf(videoPath), outputFile, null, "${halves}atempo=$tempo", speed = speedMultiplier)
        }

        private fun prepareCompression(videoPath: String, targetHeight: Int) =
            requireVideoFile(videoPath, targetHeight > 0, "Target height must be above 0")

        /** Scales to targetHeight with an even width, at half the input's bits per pixel. */
        private suspend fun compressVideoFile(
            targetHeight: Int, context: Context, videoPath: String, compressedFilePath: String, compressedFile: File
        ) = transcode(listOf(videoPath), compressedFile, "scale=-2:$targetHeight", bitrateScale = 0.5)

        private fun prepareFlip(videoPath: String, flipDirection: String) =
            requireVideoFile(videoPath, flipDirection in flipFilters, "Flip must be horizontal or vertical")

        private fun createFlipOutputFile(context: Context) = newOutputFile(context)

        private suspend fun flipVideoFile(
            videoPath: String, flipDirection: String, context: Context, outputFile: File
        ) = transcode(listOf(videoPath), outputFile, flipFilters.getValue(flipDirection))

        private fun prepareCrop(videoPath: String, aspectRatio: String) {
            val parts = aspectRatio.split(":").map { it.toFloatOrNull() ?: 0f }
            requireVideoFile(videoPath, parts.size == 2 && parts.all { it > 0 && it.isFinite() }, "Ratio must be w:h")
        }

        private fun createCropOutputFile(context: Context) = newOutputFile(context)

        /** A centred crop: scaleHeight says how far the frame is too wide, scaleWidth how far too tall. */
        private suspend fun cropVideoFile(
            videoPath: String, scaleWidth: Float, scaleHeight: Float, context: Context, outputFile: File
        ) = transcode(listOf(videoPath), outputFile, "crop=round(iw/$scaleHeight/2)*2:round(ih/$scaleWidth/2)*2")
    }
}

/** What getVideoInfo reads: duration in ms, frame size, rotation in degrees and file size in bytes. */
data class VideoInfo(val durationMs: Long, val width: Int, val height: Int, val rotation: Int, val fileSize: Long)
