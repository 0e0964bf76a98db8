package video

import android.content.Context
import android.media.MediaMetadataRetriever
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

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
            return@withContext extractThumbnail(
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
                return@withContext readVideoInfo(videoPath)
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
            val folder =
                File(context.getExternalFilesDir("easy_video_editor")!!.absolutePath)
            // Locale.US keeps the timestamp digits ASCII whatever the device locale is. The format
            // resolves only to the second.
            val startTimeStamp =
                SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(Date())
            // The name has the form VID_<timestamp>_<hash>.mp4. hashCode can be negative, so the
            // name may contain "-<digits>". Two calls with the same path in the same second
            // produce the same name.
            val compressedFilePath =
                folder.absolutePath + File.separator + "VID_$startTimeStamp" + "_" + videoPath.hashCode() + ".mp4"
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

            // Float division does not throw. A height part of "0" gives Infinity or NaN, which
            // then flows into the scale factors.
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
    }
}
