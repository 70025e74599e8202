/*
 * Finds frame boundaries in a stream by matching a sync code and then validating the frame header.
 * It uses the sample numbers of two consecutive frames to tell a timestamp seeker whether the
 * target sample lies here, later or earlier. searchSyncPosition scans peek positions one byte at a
 * time and leaves the peek position at the matching frame. searchForTimestamp calls it twice on
 * the same input, skipping ahead between the calls so that the second call finds the next frame.
 */
package app.flow2;

import app.bytes.ParsableBytes;
import app.dispatch.DispatchTarget;
import app.extractor.ExtractorInput;
import app.extractor.FrameHeaders;
import app.extractor.SampleNumberHolder;
import app.extractor.SearchResult;
import app.extractor.StreamInfo;
import app.extractor.TimestampSeeker;

import java.nio.ByteOrder;

public final class SearchingExtractor implements TimestampSeeker {
    /**
     * Stream description, cast to StreamInfo when searching; it supplies the header check, the
     * minimum frame size and the total sample count.
     */
    public final Object config;
    /**
     * Holder that a successful header check fills with the frame's sample number.
     */
    public Object reader;
    /**
     * Sync value compared with the first two bytes of each candidate, read big-endian.
     */
    public int pendingTag;

    public SearchingExtractor(StreamInfo streamInfo, int family) {
        this.config = streamInfo;
        pendingTag = family;
        reader = new SampleNumberHolder();
    }

    public final long searchSyncPosition(ExtractorInput input) {
        SampleNumberHolder holder = (SampleNumberHolder) reader;
        StreamInfo streamInfo = (StreamInfo) config;

        // Scan forward for a frame whose sync code and header match the stream.
        while (input.getPeekPosition() < input.getLength() - 6) {
            int i = pendingTag;
            long jL = input.getPeekPosition();
            // Seventeen bytes: two sync bytes plus up to fifteen header bytes.
            ParsableBytes bytes = new ParsableBytes(17);
            byte[] data = bytes.data;
            input.peekFully(0, 2, data);
            boolean z = false;
            if (bytes.peekShort(0, ByteOrder.BIG_ENDIAN) == i) {
                int i2 = 0;
                while (true) {
                    int i3 = 15;
                    if (i2 >= 15) { break; }
                    // A peek may return fewer bytes than asked for, so this loops until fifteen
                    // header bytes are read or the input ends (-1). The limit then covers only the
                    // bytes actually read.
                    int iD = input.peek(i2 + 2, i3 - i2, data);
                    if (iD == -1) { break; }
                    i2 += iD;
                }
                int f = 2 + i2;
                bytes.setLimit(f);
                // Rewinds the peek position to the candidate's start, so a match leaves it on the
                // frame and a miss moves on from there by one byte.
                input.resetPeekPosition();
                input.advancePeekPosition((int) (jL - input.getPosition()));
                if (FrameHeaders.checkFrameHeader(bytes, streamInfo, i, holder)) {
                    z = true;
                }
            } else {
                input.resetPeekPosition();
                input.advancePeekPosition((int) (jL - input.getPosition()));
            }
            if (z) {
                break;
            }
            input.advancePeekPosition(1);
        }
        // Reaching the last six bytes without a match moves the peek position to the end and
        // reports the stream's total sample count.
        if (input.getPeekPosition() >= input.getLength() - 6) {
            input.advancePeekPosition((int) (input.getLength() - input.getPeekPosition()));
            return streamInfo.totalSamples;
        }
        return holder.sampleNumber;
    }

    // Finds the frames around the current position and compares their sample numbers with the target.
    @Override
    public final SearchResult searchForTimestamp(ExtractorInput input, long j) {
        long jPosition = input.getPosition();
        long j2 = j;
        long beforePos;
        long afterPos;
        long nextSync;
        long syncPos = searchSyncPosition(input);
        beforePos = input.getPeekPosition();
        // Skips at least six bytes, or the minimum frame size if that is larger, so the second
        // search cannot match the same frame again.
        input.advancePeekPosition(Math.max(6, ((StreamInfo) config).minFrameSize));
        afterPos = searchSyncPosition(input);
        nextSync = input.getPeekPosition();
        // Example: frames at samples 4096 and 8192 with target 5000 give result 0 at the first
        // frame's position. Target 9000 gives -2 with the second frame. Target 1000 gives -1 with
        // the original position.
        if (syncPos <= j2 && afterPos > j2) {
            return new SearchResult(0, -9223372036854775807L, beforePos);
        }
        if (afterPos <= j2) {
            return new SearchResult(-2, afterPos, nextSync);
        }
        return new SearchResult(-1, syncPos, jPosition);
    }

    public SearchingExtractor(DispatchTarget target) {
        this.config = target;
    }
}
