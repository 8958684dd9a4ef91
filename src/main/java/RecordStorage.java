/*
 * Loads localized text tables from bundled resources into GameState.texts, and saves or restores
 * game progress in MIDP record stores. Strings fall into four groups whose slots in
 * GameState.texts start at groupStarts. loadGroup picks which groups to read, and loadStrings
 * decodes one block of a resource file. Each saved record type has its own store holding one
 * big-endian record: saveState fills the shared buffer and writeRecord replaces the store, while
 * loadState reads the data back through readRecord. buffer and store are shared static scratch
 * state, so calls must not overlap.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage
{
    static boolean initialized = false;
    private static byte[] buffer;
    private static RecordStore store = null;
    private static byte loadedGroup = -1;
    private static int loadedTextFile = 0;
    /**
     * Group g fills texts[groupStarts[g]] through groupStarts[g] + groupSizes[g] - 1, which gives
     * 0-39, 40-130, 131-320 and 321-392.
     */
    private static int[] groupStarts = { 0, 40, 131, 321 };
    private static int[] groupSizes = { 40, 91, 190, 72 };
    /**
     * 40 + 91 + 190 + 72 = 393 slots in all.
     */
    static final int totalSize = groupSizes[0] + groupSizes[1] + groupSizes[2] + groupSizes[3];

    /**
     * Big-endian: bytes 1, 2, 3, 4 give 0x01020304. Masking with 0xff stops negative bytes from
     * sign-extending.
     */
    private static int readInt(byte[] data, int offset)
    {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }
    
    /**
     * Returns the byte count so callers can add it to their running offset.
     */
    private static int writeInt(int value, byte[] data, int offset)
    {
        data[offset++] = (byte)(value >>> 24);
        data[offset++] = (byte)(value >> 16);
        data[offset++] = (byte)(value >> 8);
        data[offset] = (byte)value;
        return 4;
    }
    
    /**
     * Opening with create set to true lets the delete succeed whether or not the store existed. A
     * RecordStoreException still counts as success, while any other exception returns false and
     * makes writeRecord skip writing.
     */
    private static boolean deleteStore(String storeName)
    {
        store = null;
        try
        {
            if ((store = RecordStore.openRecordStore(storeName, true)) != null)
            {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(storeName);
                store = null;
            }
            return true;
        }
        catch (RecordStoreException e)
        {
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    /**
     * Returns early only when both the group and the recorded text file match. Group 0 fills texts
     * 0-39 from resource 0 once, whatever the language. Groups 1 and 2 both read block 0 of the
     * language file, then add block 1 or block 2.
     */
    static void loadGroup(byte group)
    {
        if (group == loadedGroup && GameMenu.language == loadedTextFile)
        {
            return;
        }
        switch (group)
        {
            case 0:
            {
                if (GameState.texts[0] == null)
                {
                    loadStrings(9999, 0, new short[][] { { 0, (short)groupSizes[0] } });
                    break;
                }
                break;
            }
            case 1:
            {
                clearGroupText();
                loadStrings(GameMenu.language, 1, new short[][] { { 0, (short)groupSizes[1] } });
                loadStrings(GameMenu.language, 2, new short[][] { { 0, (short)groupSizes[2] } });
                // Slot 34 gets v followed by the MIDlet-Version property, replacing whatever group
                // 0 stored there.
                GameState.texts[34] = new StringBuffer("v").append(RadikalSnowboard.instance.getAppProperty("MIDlet-Version")).toString();
                break;
            }
            case 2:
            {
                clearGroupText();
                loadStrings(GameMenu.language, 1, new short[][] { { 0, (short)groupSizes[1] } });
                loadStrings(GameMenu.language, 3, new short[][] { { 0, (short)groupSizes[3] } });
                break;
            }
        }
        loadedGroup = group;
    }
    
    /**
     * Clears slots 40 onward so strings from the previous group do not linger; it is skipped when
     * the last group loaded was 0.
     */
    private static void clearGroupText()
    {
        if (loadedGroup == 0)
        {
            return;
        }
        for (int i = 40; i < GameState.texts.length; i++)
        {
            GameState.texts[i] = null;
        }
    }
    
    /**
     * Group 0 always reads resource 0, block 0. Any group g above 0 reads resource language + 1 at
     * block g - 1, so language 2 with group 3 reads resourcePaths[3], block 2.
     */
    private static void loadStrings(int langIndex, int group, short[][] subRanges)
    {
        DataInputStream in = null;
        int block = group;
        if (group == 0)
        {
            langIndex = 0;
        }
        else
        {
            langIndex++;
            block--;
        }
        try
        {
            in = new DataInputStream(RadikalSnowboard.gameLoop.getClass().getResourceAsStream(GameState.resourcePaths[langIndex]));
            // The file starts with a table of block offsets; jump to the requested block
            in.skip(block << 2);
            // Skipping block*4 bytes and then reading the 4-byte offset consumes block*4 + 4
            // bytes, so this skip lands on the offset. For block 2 with offset 200 it skips 8,
            // reads 4, then skips 188.
            in.skip(in.readInt() - (block << 2) - 4);
            final short count = in.readShort();
            final int[] sizes = new int[count];
            // This second short sizes the char buffer shared by every string, so it must hold the
            // longest one.
            final short totalLength = in.readShort();
            final char[] buf = new char[totalLength];
            // String lengths use one byte, or two when the high bit is set
            for (short k = 0; k < count; ++k) {
				sizes[k] = in.readByte();
                if ((sizes[k] & 0x80) != 0x0) {
					// A set high bit marks a two-byte length: bytes 0x85 0x02 give 5 | 2 << 7 =
					// 261.
					sizes[k] = ((sizes[k] & 0x7F) | in.readByte() << 7);
                }
            }
            for (short l = 0; l < count; ++l) {
                for (short n = 0; n < sizes[l]; ++n) {
                    int b;
					// Each byte is widened to 0-255 and stored as one char, so texts use a
					// single-byte encoding.
					if ((b = in.readByte()) < 0) {
						b += 256;
                    }
					buf[n] = (char)b;
                }
                // Every string is read to advance the stream, but only those inside a sub-range
                // are stored, at l + groupStarts[group]; string 5 of group 2 lands in texts[136].
                for (int i = 0; i < subRanges.length; ++i) {
                    if (l >= subRanges[i][0] && l < subRanges[i][1]) {
                        GameState.texts[l + groupStarts[group]] = new String(buf, 0, sizes[l]);
                    }
                }
            }
        }
        catch (Exception ex) { }
        // Read errors are swallowed and keep the strings stored so far; the file index is still
        // recorded.
        loadedTextFile = langIndex;
        try
        {
            in.close();
        }
        catch (Exception ex2) { }
        System.gc();
    }
    
    /**
     * Opens without creating the store. A missing store throws and an empty one is deleted, and
     * both cases return null. The loop keeps the last record read; writeRecord deletes the store
     * before adding, so the store holds one record with ID 1.
     */
    private static byte[] readRecord(String storeName)
    {
        byte[] data = null;
        store = null;
        try
        {
            int numRecords;
            if ((numRecords = (store = RecordStore.openRecordStore(storeName, false)).getNumRecords()) == 0)
            {
                deleteStore(storeName);
                return null;
            }
            for (int i = 0; i < numRecords; i++)
            {
                data = store.getRecord(i + 1);
            }
            store.closeRecordStore();
            return data;
        }
        catch (Exception e)
        {
            deleteStore(storeName);
            return null;
        }
    }
    
    /**
     * Replaces the store with a single record of buffer[0..length). When space is short the store
     * is closed empty, so the next readRecord deletes it and loadState returns false.
     */
    private static void writeRecord(String storeName, int length)
    {
        if (deleteStore(storeName))
        {
            store = null;
            try
            {
                store = RecordStore.openRecordStore(storeName, true);
                if (length > store.getSizeAvailable())
                {
                    store.closeRecordStore();
                    return;
                }
                store.addRecord(buffer, 0, length);
                store.closeRecordStore();
            }
            catch (Exception e)
            {
                deleteStore(storeName);
            }
        }
    }
    
    /**
     * Returns true only when the record for the type exists: 0 reads track scores (AMP_C), 3 reads
     * starsEarned (AMP_R), 1 reads the profile (AMP_P), and any other type reads settings (AMP_S).
     */
    static boolean loadState(int type)
    {
        int offset = 0;
        if (type == 0)
        {
            byte[] rec;
            if ((rec = readRecord("AMP_C")) != null)
            {
                TrackScene.tracksWon = readInt(rec, 0);
                offset += 4;
                TrackScene.tricksUnlocked = readInt(rec, 4);
                offset += 4;
                // For each track: best score, best free-ride score, then for each event a 1-byte
                // cleared flag and a 4-byte score, the same layout saveState writes.
                for (int t = 0; t < 6; t++)
                {
                    TrackScene.bestScore[t] = readInt(rec, offset);
                    offset += 4;
                    TrackScene.bestFreeRideScores[t] = readInt(rec, offset);
                    offset += 4;
                    for (int l = 0; l < TrackScene.bestEventScores[t].length; l++)
                    {
                        TrackScene.eventCleared[t][l] = (rec[offset++] != 0);
                        TrackScene.bestEventScores[t][l] = readInt(rec, offset);
                        offset += 4;
                    }
                    // medals[t][0] becomes 2, 1 or 0 by the highest threshold in medalScores[t]
                    // that the score reaches, checked from [2] down; a score below [0] leaves the
                    // medal unchanged.
                    if (TrackScene.bestScore[t] >= TrackScene.medalScores[t][2])
                    {
                        TrackScene.medals[t][0] = 2;
                    }
                    else if (TrackScene.bestScore[t] < TrackScene.medalScores[t][2] && TrackScene.bestScore[t] >= TrackScene.medalScores[t][1])
                    {
                        TrackScene.medals[t][0] = 1;
                    }
                    else if (TrackScene.bestScore[t] < TrackScene.medalScores[t][1] && TrackScene.bestScore[t] >= TrackScene.medalScores[t][0])
                    {
                        TrackScene.medals[t][0] = 0;
                    }
                }
                return true;
            }
        }
        else if (type == 3)
        {
            byte[] rec;
            if ((rec = readRecord("AMP_R")) != null)
            {
                for (int t = 0; t < TrackScene.starsEarned.length; t++)
                {
                    TrackScene.starsEarned[t] = rec[offset++];
                }
                return true;
            }
        }
        else if (type == 1)
        {
            byte[] rec;
            if ((rec = readRecord("AMP_P")) != null)
            {
                GameMenu.playTime = readInt(rec, 0);
                offset += 4;
                // Bytes 4-7 are written as 0 and skipped on load, and lastLevel is reset to 0.
                GameMenu.lastLevel = 0;
                offset += 4;
                // The saved character sets both the preview and the active character.
                GameMenu.characterPreview = readInt(rec, 8);
                GameMenu.character = GameMenu.characterPreview;
                offset += 4;
                GameMenu.bestCombo = readInt(rec, 12);
                offset += 4;
                GameMenu.bestComboPoints = readInt(rec, 16);
                offset += 4;
                for (int t = 0; t < 4; t++)
                {
                    GameMenu.achievements[t] = (rec[offset++] != 0);
                }
                for (int t = 0; t < 4; t++)
                {
                    TrackScene.skillLevels[t] = readInt(rec, offset);
                    offset += 4;
                }
                // Byte 40 holds the name length and the name bytes follow; they are decoded with
                // the platform default encoding.
                byte nameLen = rec[offset++];
                GameMenu.characterName = new String(rec, offset, nameLen);
                GameMenu.profileLoaded = true;
                return true;
            }
        }
        else
        {
            byte[] rec;
            if ((rec = readRecord("AMP_S")) != null)
            {
                GameCanvas.vibrationEnabled = (rec[0] == 1);
                GameMenu.language = readInt(rec, 1);
                return true;
            }
        }
        return false;
    }
    
    static void saveState(int type)
    {
        int offset = 0;
        if (type == 0)
        {
            // The 255-byte buffer bounds this record: 8 + 6 × (8 + 5 × events per track) bytes
            // must fit.
            buffer = new byte[255];
            offset = 0 + writeInt(TrackScene.tracksWon, buffer, 0) + writeInt(TrackScene.tricksUnlocked, buffer, 4);
            for (int t = 0; t < 6; t++)
            {
                offset += writeInt(TrackScene.bestScore[t], buffer, offset);
                offset += writeInt(TrackScene.bestFreeRideScores[t], buffer, offset);
                for (int l = 0; l < TrackScene.bestEventScores[t].length; l++)
                {
                    buffer[offset++] = (byte)(TrackScene.eventCleared[t][l] ? 1 : 0);
                    offset += writeInt(TrackScene.bestEventScores[t][l], buffer, offset);
                }
            }
            writeRecord("AMP_C", offset);
        }
        else if (type == 3)
        {
            buffer = new byte[8];
            for (int t = 0; t < TrackScene.starsEarned.length; t++)
            {
                buffer[offset++] = TrackScene.starsEarned[t];
            }
            writeRecord("AMP_R", offset);
        }
        else if (type == 1)
        {
            buffer = new byte[64];
            // Layout: playTime at 0, zero at 4, character at 8, bestCombo at 12, bestComboPoints
            // at 16, achievement flags at 20-23, skill levels at 24-39, name length at 40 and name
            // bytes from 41.
            offset = 0 + writeInt(GameMenu.playTime, buffer, 0) + writeInt(0, buffer, 4) + writeInt(GameMenu.character, buffer, 8) + writeInt(GameMenu.bestCombo, buffer, 12) + writeInt(GameMenu.bestComboPoints, buffer, 16);
            for (int t = 0; t < 4; t++)
            {
                buffer[offset++] = (byte)(GameMenu.achievements[t] ? 1 : 0);
            }
            for (int t = 0; t < 4; t++)
            {
                offset += writeInt(TrackScene.skillLevels[t], buffer, offset);
            }
            buffer[offset++] = (byte)GameMenu.characterName.length();
            for (int t = 0; t < GameMenu.characterName.length(); t++)
            {
                // Each char is cut to its low byte, which matches the single-byte decode in
                // loadState.
                buffer[offset++] = (byte)GameMenu.characterName.charAt(t);
            }
            // Pads the record to 50 bytes for names of up to 9 characters: the name ACE ends at
            // 44, and 6 more bytes give 50.
            offset += 9 - GameMenu.characterName.length();
            writeRecord("AMP_P", offset);
            GameMenu.profileLoaded = true;
            GameMenu.gameStarted = true;
        }
        else if (type == 2)
        {
            buffer = new byte[8];
            buffer[0] = (byte)(GameCanvas.vibrationEnabled ? 1 : 0);
            // One flag byte plus a 4-byte language gives a 5-byte record.
            offset = offset + 1 + writeInt(GameMenu.language, buffer, 1);
            writeRecord("AMP_S", offset);
            GameMenu.gameStarted = true;
        }
        // Dropping the buffer lets the scratch array be collected between saves.
        buffer = null;
    }
}
