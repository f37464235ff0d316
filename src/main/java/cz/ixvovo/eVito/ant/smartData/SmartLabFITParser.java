/*
 * Parses a FIT-style byte buffer into definition and data messages that subclasses turn into
 * device data. A caller fills dataBytes and dataLen, then start runs analyze. analyze rebuilds
 * definitionList and dataList from the records between the header and the last two bytes counted
 * by dataLen. start then calls the subclass's getValuesToDeviceData, which reads dataList. Each
 * data record is decoded against every definition gathered in the latest run of consecutive
 * definition records, not by a per-record lookup.
 */
package cz.ixvovo.eVito.ant.smartData;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class SmartLabFITParser {

    List<DefinitionMessage> definitionList;
    List<Byte> dataBytes;
    /**
     * dataLen minus 2 must not exceed dataBytes.size() and must be at least the header size, or
     * analyze stops with empty lists.
     */
    public int dataLen;
    List<DataMessage> dataList;

    abstract void getValuesToDeviceData(SmartLabData deviceData);

    // helper methods
    byte getByteForByte(byte myByte, int position, int count) {
        Log.e(null, myByte + " co leze dovnitr numIs");
        // Returns count bits of myByte starting at bit position, as an unsigned number: the loop
        // takes bits position+count-1 down to position and weights them from 2^(count-1) down to
        // 1. For example, position 6 with count 1 returns bit 6, so 0x40 gives 1 and 0x3F gives 0;
        // position 0 with count 4 returns the low nibble, so 0xA7 gives 7.
        byte result = 0;
        int bitIndex = 0;
        int bitNo = 1;
        int bitPos = 8 - position;
        for (int i = 7; i >= 0; i--, bitIndex++) {
            if (!(bitIndex >= bitPos - count && bitNo <= count))// check position
                continue;
            int j = (int) Math.pow(2, i);
            if ((((myByte & 0xFF) & j) != 0)) {
                int x = (int) Math.pow(2, count - bitNo);
                result += x;
            }
            bitNo++;
        }
        Log.e(null, result + " co leze ven numIs");
        return result;
    }

    public void start(SmartLabBloodPressureData smartLabBloodPressureData) {
        try {
            analyze();
        } catch (ArrayIndexOutOfBoundsException exception) {
            exception.printStackTrace();
        }
        // Runs even after analyze throws or returns early, so the subclass sees whatever lists
        // analyze had built, possibly empty.
        getValuesToDeviceData(smartLabBloodPressureData);
    }

    public void analyze() {
        definitionList = new ArrayList<DefinitionMessage>();
        dataList = new ArrayList<DataMessage>();
        if (dataBytes == null || dataBytes.isEmpty()) {
            Log.e(null, "Error analyze");
            return;
        }
        // The first byte is the header length, so records start at that index; the last two bytes
        // counted by dataLen are left out.
        int headerSize = dataBytes.get(0) & 0xFF;
        int dataEnd = dataLen - 2;
        if (headerSize > dataEnd || dataEnd > dataBytes.size()) {
            Log.e(null, "Error analyze");
            return;
        }
        Byte[] recordBytes = dataBytes.subList(headerSize, dataEnd).toArray(new Byte[0]);
        Log.e(null, recordBytes.length + " data");
        if (recordBytes.length == 0) {
            Log.e(null, "Error analyze");
            return;
        }
        boolean lastWasDefinition = false;
        // A buffer whose first record has bit 6 clear, meaning it is not a definition, yields no
        // messages at all.
        if (getByteForByte(recordBytes[0], 6, 1) == 1) {// check if is definition
            lastWasDefinition = true;
            for (int j = 0; j < recordBytes.length; j++) {

                DefinitionMessage d = new DefinitionMessage();
                if (getByteForByte(recordBytes[j], 6, 1) == 1) {
                    // A definition that follows data starts a new group, so the earlier
                    // definitions are dropped; consecutive definitions accumulate.
                    if (!lastWasDefinition) {
                        definitionList.clear();
                        lastWasDefinition = true;
                    }
                    if (j + 5 >= recordBytes.length) {
                        Log.e(null, "Error analyze");
                        return;
                    }
                    // Layout from the header at j: j+1 is skipped, j+2 is the architecture, j+3
                    // and j+4 are the global message number low byte first, j+5 is the field
                    // count, then three bytes per field. For example, bytes 0x33 0x00 at j+3 give
                    // 51.
                    d.architecture = (short) (recordBytes[j + 2] & 0xFF);
                    d.globalMessageNo = (recordBytes[j + 3] & 0xFF) + ((recordBytes[j + 4] & 0xFF) << 8);
                    d.noFields = (short) (recordBytes[j + 5] & 0xFF);
                    // Rejects a definition whose last field byte, at j+5+3*noFields, would lie
                    // past the record bytes.
                    if (j + 5 + d.noFields * 3 >= recordBytes.length) {
                        Log.e(null, "Error analyze");
                        return;
                    }
                    for (int z = 0; z < d.noFields; z++) {
                        FieldDef fd = new FieldDef();
                        fd.fieldNumber = (short) (recordBytes[j + 6 + 3 * z] & 0xFF);
                        fd.size = (short) (recordBytes[j + 7 + 3 * z] & 0xFF);
                        fd.typeField = (short) (recordBytes[j + 8 + 3 * z] & 0xFF);
                        d.fieldsList.add(fd);
                    }
                    definitionList.add(d);
                    // Together with the loop's j++, this lands on the next record header at
                    // j+6+3*noFields; for example, two fields move j from 0 to 12.
                    j += 5 + d.noFields * 3;
                } else {

                    lastWasDefinition = false;
                    // Reads one DataMessage per current definition, with their fields back to back
                    // after the single header byte; each field's bytes are copied raw, size bytes
                    // each.
                    for (int i = 0; i < definitionList.size(); i++) {
                        DataMessage dataMessage = new DataMessage();
                        DefinitionMessage def = definitionList.get(i);
                        dataMessage.globalMessageNo = def.globalMessageNo;
                        int jPP = j + 1;
                        for (int y = 0; y < def.fieldsList.size(); y++) {
                            DataDef dataDef = new DataDef();
                            FieldDef fieldDef = def.fieldsList.get(y);
                            dataDef.mFieldDef = fieldDef;
                            dataDef.value = new byte[fieldDef.size];
                            for (int s = 0; s < fieldDef.size; s++) {
                                if (jPP < recordBytes.length) {
                                    dataDef.value[s] = (byte) (recordBytes[jPP] & 0xFF);
                                    jPP++;
                                } else {
                                    // A data record cut short by the end of the buffer ends
                                    // analyze, keeping the messages already added.
                                    Log.e(null, "Error analyze");
                                    return;
                                }
                            }
                            dataMessage.dataFieldsList.add(dataDef);
                        }
                        // Leaves j on the last consumed byte so that the loop's j++ reaches the
                        // next header.
                        j = jPP - 1;
                        dataList.add(dataMessage);
                    }
                }
            }
        }
    }

    class FITHeader {
        int profileVersion;
        short protocolVersion;
        short size;
    }

    /**
     * Field layout of one message type: noFields mirrors the count byte, and fieldsList holds one
     * FieldDef per field in record order.
     */
    class DefinitionMessage {
        short architecture;
        List<FieldDef> fieldsList;
        int globalMessageNo;
        short noFields;

        public DefinitionMessage() {
            fieldsList = new ArrayList<FieldDef>();
        }
    }

    class DataMessage {
        List<DataDef> dataFieldsList;
        int globalMessageNo;

        public DataMessage() {
            dataFieldsList = new ArrayList<DataDef>();
        }
    }

    /**
     * One decoded field: its definition plus its raw bytes, mFieldDef.size of them.
     */
    class DataDef {
        FieldDef mFieldDef;
        byte[] value;
    }

    /**
     * size is the field's byte length, typeField its base type byte.
     */
    class FieldDef {
        short fieldNumber;
        short size;
        short typeField;
    }
}
