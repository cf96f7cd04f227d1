/*
 * Stand-in for the Bluetooth LE ETC reader, a device that is not rebuilt here. Under Robolectric's
 * Bluetooth shadows it answers at an address with a name, offers the fee7 service, takes the frames
 * that the app writes to fec7 and answers on fec8 from a thread of its own, as a radio would. It
 * holds a small user card and OBU that a run sets up; it holds no real keys, so MAC1 and TAC are a
 * plain checksum of their input.
 */
package com.raldavel.cordova.ETCRechargePlugin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public class ETCReaderStandIn {
    // The card and the OBU it holds.
    public int balance;//余额（分）
    public int onlineSN;//联机交易序号
    public byte keyVersion = 0x01;
    public byte algorithm = 0x00;
    public byte[] card0015 = new byte[43];
    public byte[] card0016 = new byte[55];
    public byte[] obuSystemFile = new byte[27];

    // Error paths, each armed by a test's call and used once, but for lostReplyFrame.
    public int dropReplyFrame;//不发送的应答帧序号
    public int badCheckFrame;//校验字节出错的应答帧序号
    public int lostReplyFrame;//每次都到不了的应答帧序号
    public int askRequestFrame;//要求重发的请求帧序号
    public String statusWord;//下一条COS指令的状态字
    public volatile boolean silent;//不再应答

    /**
     * Every frame the app wrote, in order.
     */
    public final List<byte[]> written = new ArrayList<>();

    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final Random random = new Random();
    private final String address;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private byte system = 0x10;
    private final List<byte[]> request = new ArrayList<>();
    private int requestCount;//进行中的请求的帧数，0为没有
    private int lastRequestCount;
    private int askedFrame;
    private List<byte[]> reply = new ArrayList<>();
    private int loadAmount;
    private byte[] loadTerminal = new byte[6];

    public ETCReaderStandIn(String address, String name) {
        this.address = address;
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        BluetoothDevice device = manager.getAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    private void attach(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(Peripheral.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(Peripheral.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(Peripheral.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] frame = characteristic.getValue().clone();
                radio.execute(() -> receive(frame));
                app.onCharacteristicWrite(g, characteristic, status);
            }
        });
        radio.execute(() -> shadow.notifyConnection(address));
    }

    /**
     * Drops the link from the reader's side.
     */
    public void dropLink() {
        radio.execute(() -> shadowOf(gatt).notifyDisconnection(address));
    }

    private void receive(byte[] frame) {
        synchronized (written) {
            written.add(frame);
        }
        if (silent) return;
        if (frame[0] == (byte) 0xA0) {
            control(frame[4], frame.length > 6 ? frame[6] : 0);
            return;
        }
        boolean first = (frame[1] & 0x80) != 0;
        int number = first ? 1 : frame[2];
        if (first) {
            request.clear();
            requestCount = frame[2];
        } else if (requestCount == 0) {
            // A re-sent copy of a request already answered: only its last frame gets F3 again.
            if (number == lastRequestCount) send(control(0xF3, -1));
            return;
        }
        if (number == askRequestFrame) {
            askRequestFrame = 0;
            askedFrame = number;
            send(control(0xF2, number));
            return;
        }
        // Frames are taken in order only; those after a missing one are sent again after its F1.
        if (number != request.size() + 1) return;
        if (number == askedFrame) {
            askedFrame = 0;
            send(control(0xF1, number));
        }
        request.add(Arrays.copyOfRange(frame, 4, frame.length - 1));
        if (number == requestCount) send(control(0xF3, -1));
        if (request.size() == requestCount) {
            lastRequestCount = requestCount;
            requestCount = 0;
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            request.forEach(payload::writeBytes);
            reply = frames(answer(payload.toByteArray()));
            for (int i = 1; i <= reply.size(); i++) sendReply(i);
        }
    }

    // The app's control frames: F2 n asks for reply frame n again, F1 00 n acknowledges it.
    private void control(byte type, int number) {
        if (type == (byte) 0xF2 && number >= 1 && number <= reply.size()) {
            sendReply(number);
        } else if (type == (byte) 0xF1 && number > 0) {
            for (int i = number + 1; i <= reply.size(); i++) sendReply(i);
        }
    }

    // Reply frame n (from 1) as it comes through the air: lost, or with a wrong check byte, where a
    // test armed that.
    private void sendReply(int n) {
        byte[] frame = reply.get(n - 1);
        if (n == lostReplyFrame) return;
        if (n == dropReplyFrame) {
            dropReplyFrame = 0;
            return;
        }
        if (n == badCheckFrame) {
            badCheckFrame = 0;
            frame = frame.clone();
            frame[frame.length - 1] ^= 0x01;
        }
        send(frame);
    }

    private byte[] answer(byte[] payload) {
        if (payload[0] == (byte) 0x80) return new byte[]{(byte) 0x90, 0x00};
        byte[] apdu = Arrays.copyOfRange(payload, 8, 8 + (payload[7] & 0xFF));
        byte[] response = execute(apdu);
        if (statusWord != null) {
            response = HexConvert.hex2Bytes(statusWord);
            statusWord = null;
        }
        int l = response.length;
        ByteBuffer out = ByteBuffer.allocate(9 + l);
        out.put((byte) 0x92).put((byte) 0x00).put(system).put((byte) (l + 4)).put((byte) 0x00);
        out.put((byte) 0x81).put((byte) (l + 2)).put((byte) 0x01).put((byte) l).put(response);
        return out.array();
    }

    /**
     * Runs one COS command on the card or the OBU; the answer ends with its status word.
     */
    private byte[] execute(byte[] apdu) {
        ByteBuffer out = ByteBuffer.allocate(64);
        int ins = apdu[1] & 0xFF;
        if (apdu[0] == 0x00 && ins == 0xA4) {
            int file = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
            boolean obu = file == 0xDF01 || (file == 0x3F00 && apdu[2] == 0x00);
            system = obu ? (byte) 0x20 : (byte) 0x10;
        } else if (apdu[0] == 0x00 && ins == 0xB0) {
            byte[] file = apdu[2] == (byte) 0x95 ? card0015 : apdu[2] == (byte) 0x96 ? card0016 : obuSystemFile;
            // P2 is ignored, so every read starts at offset 0. Any short file identifier other
            // than 95 or 96 reads the OBU system file, where a card reads from the offset and
            // refuses a file it does not hold.
            out.put(file, 0, Math.min(apdu[4] & 0xFF, file.length));
        } else if (apdu[0] == (byte) 0x80 && ins == 0x5C) {
            out.putInt(balance);
        } else if (apdu[0] == (byte) 0x80 && ins == 0x50) {
            loadAmount = ByteBuffer.wrap(apdu, 6, 4).getInt();
            loadTerminal = Arrays.copyOfRange(apdu, 10, 16);
            byte[] challenge = new byte[4];
            random.nextBytes(challenge);
            out.putInt(balance).putShort((short) onlineSN).put(keyVersion).put(algorithm).put(challenge);
            out.putInt(checksum(balance, loadAmount, onlineSN, challenge, loadTerminal));
        } else if (apdu[0] == (byte) 0x80 && ins == 0x52) {
            // The MAC2 in this command is never checked, so any 80 52 after an 80 50 adds the
            // amount. A real card verifies MAC2 first and refuses a wrong one without crediting.
            balance += loadAmount;
            onlineSN++;
            out.putInt(checksum(balance, loadAmount, onlineSN, Arrays.copyOfRange(apdu, 5, 16), loadTerminal));
            loadAmount = 0;
        } else if (apdu[0] == 0x00 && ins == 0x84) {
            byte[] challenge = new byte[4];
            random.nextBytes(challenge);
            out.put(challenge);
        }
        // Unknown commands, and a select of any file, still end in 90 00 here, where a card
        // answers with an error status word.
        out.put((byte) 0x90).put((byte) 0x00);
        return Arrays.copyOf(out.array(), out.position());
    }

    private static int checksum(int a, int b, int c, byte[] d, byte[] e) {
        CRC32 crc = new CRC32();
        crc.update(ByteBuffer.allocate(12).putInt(a).putInt(b).putInt(c).array());
        crc.update(d);
        crc.update(e);
        return (int) crc.getValue();
    }

    // Splits a reply into frames of at most 15 payload bytes, framed as the app frames requests.
    private static List<byte[]> frames(byte[] payload) {
        List<byte[]> result = new ArrayList<>();
        int count = (payload.length + 14) / 15;
        for (int i = 0; i < count; i++) {
            byte[] part = Arrays.copyOfRange(payload, i * 15, Math.min(payload.length, i * 15 + 15));
            result.add(frame(0x50, i == 0 ? 0x80 : 0x00, i == 0 ? count : i + 1, part));
        }
        return result;
    }

    private static byte[] control(int type, int number) {
        return number < 0 ? frame(0xA0, 0x80, 1, new byte[]{(byte) type, 0x00})
                : frame(0xA0, 0x80, 1, new byte[]{(byte) type, 0x00, (byte) number});
    }

    private static byte[] frame(int header, int index, int countOrNo, byte[] payload) {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = (byte) header;
        frame[1] = (byte) index;
        frame[2] = (byte) countOrNo;
        frame[3] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        for (int i = 0; i < frame.length - 1; i++) frame[frame.length - 1] ^= frame[i];
        return frame;
    }

    private void send(byte[] frame) {
        app.onCharacteristicChanged(gatt, notify, frame);
    }
}
