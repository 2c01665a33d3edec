/*
 * Encodes an interleaved 16-bit little-endian stereo PCM stream at 16 kHz into ADTS-framed AAC
 * files in a spool, cutting a new chunk every CHUNK_MIN minutes. record() blocks on the stream and
 * converts each read to shorts for the Encoder. When a chunk reaches its frame count, the encoder
 * is closed, the chunk is sealed, and a new chunk starts at a time advanced by the audio already
 * written. stop() clears a volatile flag checked between reads, and the finally block seals the
 * last chunk whether the stream ended, stop() was called or an exception occurred.
 */
package com.zalsarex.call

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import java.io.File
import java.io.InputStream
import java.nio.ByteOrder
import us.eivie.pocketbridge.Adts
import us.eivie.pocketbridge.Recording
import us.eivie.pocketbridge.Spool

/**
 * Writes a call to disk as AAC while it arrives, and cuts a new chunk every [CHUNK_MIN] minutes.
 */
class CallRecorder(spoolDir: File) {

    private val spool = Spool(spoolDir)
    /**
     * Volatile so a stop() from another thread is seen by the loop; it takes effect once the
     * current read returns.
     */
    @Volatile private var running = false

    fun stop() {
        running = false
    }

    fun record(pcmStream: InputStream, startMs: Long) {
        running = true
        val rate = 16_000
        // 10 × 60 × 16,000 = 9,600,000 frames per chunk, counted per channel pair rather than per
        // short.
        val chunkSamples = CHUNK_MIN * 60L * rate

        var chunkStartMs = startMs

        var chunk = begin(chunkStartMs, continues = false)
        var encoder = Encoder(chunk.audio)
        var samples = 0L

        val bytes = ByteArray(BYTES_AT_ONCE)
        var carry = 0

        try {
            while (running) {
                // Reads land after any bytes carried from the previous read.
                val read = pcmStream.read(bytes, carry, bytes.size - carry)
                // End of stream: the call is over.
                if (read < 0) return

                val have = carry + read
                // For example, 16,383 bytes on hand give 4,095 frames using 16,380 bytes, leaving
                // 3 bytes to carry.
                val frames = have / 4 // 16-bit stereo
                val pcm = ShortArray(frames * 2)
                for (i in pcm.indices) {
                    // Little-endian: the low byte is masked to 0..255 and the high byte keeps its
                    // sign, so 0x34, 0x12 becomes 0x1234.
                    pcm[i] = ((bytes[i * 2].toInt() and 0xFF) or (bytes[i * 2 + 1].toInt() shl 8)).toShort()
                }
                encoder.write(pcm, pcm.size)
                samples += frames

                // Keep an incomplete frame for the next read.
                carry = have - frames * 4
                if (carry > 0) System.arraycopy(bytes, frames * 4, bytes, 0, carry)

                // Checked only after a whole read, so a chunk can run past its target by up to one
                // read of 4,096 frames.
                if (samples >= chunkSamples) {
                    encoder.close()
                    chunk.seal(samples, false)

                    // 9,600,000 frames at 16,000 per second add 600,000 ms to the next chunk's
                    // start.
                    chunkStartMs += 1000L * samples / rate
                    samples = 0
                    chunk = begin(chunkStartMs, continues = true)
                    encoder = Encoder(chunk.audio)
                }
            }
        } finally {
            running = false
            encoder.close()
            // The last chunk is sealed with true, while earlier chunks are sealed with false.
            chunk.seal(samples, true)
        }
    }

    /**
     * Each chunk's file name and sidecar JSON carry its start time and whether it continues an
     * earlier chunk.
     */
    private fun begin(startMs: Long, continues: Boolean): Spool.Chunk {
        val name = Recording.startingAt(startMs, 0, EXT)
        return spool.begin(name, CallSidecar.json(startMs, continues))
    }

    /**
     * Wraps a MediaCodec AAC-LC encoder at 16 kHz stereo and 64 kbit/s, writing each output frame
     * after an ADTS header to a buffered file.
     */
    private class Encoder(audio: File) {
        private val rate = 16_000
        private val channels = 2
        private val out = audio.outputStream().buffered()
        private val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        private val info = MediaCodec.BufferInfo()
        /**
         * Frames queued so far; used for presentation timestamps in microseconds.
         */
        private var frames = 0L

        init {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels)
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64_000)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
        }

        fun write(pcm: ShortArray, count: Int) {
            var done = 0
            while (done < count) {
                val slot = inputSlot()
                // The short view takes the byte buffer's order, so samples go in native order.
                val buf = codec.getInputBuffer(slot)!!.order(ByteOrder.nativeOrder())
                val room = buf.remaining() / 2
                val n = minOf(count - done, room)
                buf.clear()
                buf.asShortBuffer().put(pcm, done, n)
                // For example, 32,000 frames give 2,000,000 µs.
                val us = frames * 1_000_000L / rate
                codec.queueInputBuffer(slot, 0, n * 2, us, 0)
                done += n
                frames += n / channels
                // Draining after each input keeps output buffers from filling up.
                drain()
            }
        }

        /** Waits for a free input slot, draining output meanwhile. */
        private fun inputSlot(): Int {
            while (true) {
                val slot = codec.dequeueInputBuffer(TIMEOUT_US)
                if (slot >= 0) return slot
                // Output is what frees the input slots; not draining here deadlocks
                // the encoder, which holds its buffers until they are read.
                drain()
            }
        }

        private fun drain() {
            while (true) {
                // A zero timeout polls without waiting.
                val o = codec.dequeueOutputBuffer(info, 0)
                // -2 is a format change, not a frame.
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue
                // Other negatives, such as try-again, mean nothing is ready now.
                if (o < 0) return
                emit(o)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            }
        }

        private fun emit(o: Int) {
            // Codec-config buffers are not written, since the ADTS header carries the profile,
            // rate and channel layout.
            if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                val frame = ByteArray(info.size)
                val buf = codec.getOutputBuffer(o)!!
                buf.position(info.offset)
                buf.get(frame)
                out.write(Adts.header(frame.size, rate, channels))
                out.write(frame)
            }
            // Every output buffer goes back to the codec, written or not.
            codec.releaseOutputBuffer(o, false)
        }

        /**
         * Queues the end of stream, writes the remaining frames and then stops the codec and
         * closes the file; a codec is not reused after this.
         */
        fun close() {
            // The end of stream is signalled with an empty input buffer.
            val slot = inputSlot()
            codec.queueInputBuffer(slot, 0, 0, frames * 1_000_000L / rate, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            var ended = false
            while (!ended) {
                // Timeouts and format changes return negative values and only repeat the wait
                // until the end-of-stream frame arrives.
                val o = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                if (o >= 0) {
                    emit(o)
                    ended = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                }
            }
            codec.stop()
            codec.release()
            out.flush()
            out.close()
        }

        private companion object {
            /**
             * 10 ms per wait.
             */
            const val TIMEOUT_US = 10_000L
        }
    }

    companion object {
        /** Minutes of audio per chunk. */
        const val CHUNK_MIN = 10L

        /**
         * 16,384 bytes hold up to 4,096 stereo frames, or 256 ms at 16 kHz.
         */
        private const val BYTES_AT_ONCE = 16_384
        private const val EXT = "aac"
    }
}
