/*
 * Acts as a two-argument callback whose branch is picked by kind. Kind 0 turns two RectF values
 * into bounds and merges them through the RectMerger target. Any other kind treats the target as a
 * channel and p1 as a changed set, and offers the whole set once to the channel as soon as one
 * element is not an Item or is an Item with flag 4. Each call on the channel path returns Unit,
 * whether or not anything was sent.
 */
package app.codec;

import android.graphics.RectF;

import collection.SetWrapper;

import graphics.ColorConverter;

import java.util.Collection;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.SendChannel;

import scatter.ScatterTable;

import snapshot.Item;
import snapshot.Node;

public final class ChannelNotifier implements Function2 {
    public final int kind;
    public final Object target;
    public ChannelNotifier(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch(kind) {
            case 0: {
                RectMerger merger = (RectMerger)target;
                RectF first = (RectF)p1;
                RectF second = (RectF)p2;
                return merger.merge(
                        ColorConverter.toBounds(first),
                        ColorConverter.toBounds(second)
                );
            }
            default: {
                SendChannel channel = (Channel)target;
                Set set = (Set)p1;
                Node node = (Node) p2;
                if (set instanceof SetWrapper) {
                    ScatterTable table = ((SetWrapper)set).table;
                    Object[] keys = table.keys;
                    long[] metadata = table.metadata;
                    // lastIndex is the index of the last metadata word scanned, so a metadata
                    // array of fewer than two words visits no slots and sends nothing.
                    int lastIndex = metadata.length - 2;
                    if (lastIndex >= 0) {
                        int index = 0;
                        // walk the control bytes, eight slots per word
                        while (true) {
                            long slot = metadata[index];
                            // A word that fails this test is skipped whole, without reading any of
                            // its slots.
                            if ((~slot << 7 & slot & 0x8080808080808080L) != -9187201950435737472L) {
                                // count is 8 for every word before the last and 7 for the last:
                                // with lastIndex 3, index 1 gives ~(-2)>>>31 = 0, while index 3
                                // gives ~0>>>31 = 1.
                                int count = 8 - (~(index - lastIndex) >>> 31);
                                for (int offset = 0; offset < count; offset++) {
                                    // Only slots whose low control byte is below 128 are read as
                                    // holding a key.
                                    if ((0xffL & slot) < 128L) {
                                        // Offset o in word index maps to key index*8+o, so word 2,
                                        // offset 3 reads keys[19].
                                        Object element = keys[(index << 3) + offset];
                                        if (!(element instanceof Item) || ((Item) element).hasFlag(4)) {
                                            // One matching element is enough, so the scan stops
                                            // here and the send result is not checked.
                                            channel.trySend_JP2dKIU(set);
                                            return Unit.INSTANCE;
                                        }
                                    }
                                    slot >>= 8;
                                }
                                if (count != 8) {
                                    break;
                                }
                            }
                            if (index == lastIndex) {
                                break;
                            }
                            index++;
                        }
                    }
                    return Unit.INSTANCE;
                }
                Iterable items = (Iterable) set;
                // An empty Collection returns before any iterator is created.
                if (items instanceof Collection && ((Collection)items).isEmpty()) {
                    return Unit.INSTANCE;
                }
                for (Object element : items) {
                    if (!(element instanceof Item) || ((Item) element).hasFlag(4)) {
                        channel.trySend_JP2dKIU(set);
                        return Unit.INSTANCE;
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
