// Stand-in for the dock's firmware behind the command channel.
package dock;

import static com.newland.NlBluetooth.NlBluetooth.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * Stands in for the dock's firmware behind the command channel: answers each command frame that
 * NlBluetooth defines from what it has been sent. A set is kept and read back by its get, bytes
 * written to a serial port, USB port or TCP handle come back from its read; only the dock's
 * identity (name, MACs, versions, status, USB info) is fixed. Result codes: 0 success, -1 failure,
 * -4 a serial port that is not open.
 */
class DockCommands {

    static final String BT_VERSION = "BT 4.2 V1.0.3";
    static final String FIRMWARE = "V2.1.0";
    static final String WIFI_MAC = "02:4E:4C:00:00:01";
    static final String USB_INFO = "USB2.0 host: 0 serial, 1 keyboard HID";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int ETH = 0;
    private static final int WIFI = 1;

    /** Commands that set one value, and the commands that read it back, by setting name. */
    private static final Map<Integer, String> SET = new HashMap<Integer, String>();
    private static final Map<Integer, String> GET = new HashMap<Integer, String>();

    static {
        pair(BT_SET_TRANS_PORT, BT_GET_TRANS_PORT, "baud");
        pair(P_SET_BAUD_RATE, P_GET_BAUD_RATE, "baud");
        pair(BT_SET_BOUND_STATE, BT_GET_BOUND_STATE, "bound");
        pair(BT_SET_PAIR_MODE, -1, "pairMode");
        pair(P_SET_BACK_CONNECT_ENABLED, -1, "backConnect");
        pair(P_SET_AUTH_ENABLED, -1, "auth");
        pair(ME_SET_HEART_BEAT_CYCLE, ME_GET_HEART_BEAT_CYCLE, "heartBeat");
        pair(ETH_SET_MAC_ADDR, ETH_GET_MAC_ADDR, "ethMac");
        pair(WIFI_AP_SET_WPA, WIFI_AP_GET_WPA, "wpa");
        pair(WIFI_AP_SET_CHANNEL, WIFI_AP_GET_CHANNEL, "channel");
        pair(WIFI_AP_SET_HIDE_SSID, WIFI_AP_GET_HIDE_SSID, "hidden");
        pair(WIFI_AP_SET_FILTER, WIFI_AP_GET_FILTER, "filter");
        pair(WIFI_AP_SET_DNS, WIFI_AP_GET_DNS, "apDns");
        pair(WIFI_AP_SET_AUTO_UPDATE, WIFI_AP_GET_AUTO_UPDATE, "autoUpdate");
        pair(WIFI_AP_SET_SLEEP, WIFI_AP_GET_SLEEP_STATUS, "sleep");
        pair(WIFI_AP_ENABLE, WIFI_AP_GET_STATUS, "enable");
        GET.put(WIFI_AP_GET_SSID, "ssid");
        GET.put(ETH_GET_CONNECTED, "ethLink");
    }

    private static void pair(int set, int get, String name) {
        SET.put(set, name);
        GET.put(get, name);
    }

    private final Dock dock;
    private final Map<String, String> settings = new HashMap<String, String>();
    /** Network interfaces by transfer type: ip, mask, gateway, dns. */
    private final Map<Integer, String[]> nets = new HashMap<Integer, String[]>();
    private final List<String> routes = new ArrayList<String>();
    private final Map<Integer, List<String>> lists = new HashMap<Integer, List<String>>();
    private final Map<Integer, ByteArrayOutputStream> ports = new HashMap<Integer, ByteArrayOutputStream>();
    private final Map<Integer, ByteArrayOutputStream> usb = new HashMap<Integer, ByteArrayOutputStream>();
    private final Set<Integer> hid = new HashSet<Integer>();
    private final Map<Integer, ByteArrayOutputStream> tcp = new HashMap<Integer, ByteArrayOutputStream>();
    private final Set<Integer> tcpConnected = new HashSet<Integer>();
    private int nextHandle = 1;
    private byte[] pack;
    private boolean ota;
    private String rom = FIRMWARE;
    private boolean logOpen;
    private final StringBuilder log = new StringBuilder();
    /** How many times the cash drawer was opened. */
    int drawerOpened;

    DockCommands(Dock dock, String name) {
        this.dock = dock;
        settings.put("baud", "115200");
        settings.put("bound", "1");
        settings.put("heartBeat", "60");
        settings.put("ethMac", "02:4E:4C:00:00:02");
        settings.put("ethLink", "1");
        settings.put("ssid", String.valueOf(name));
        settings.put("apPwd", "");
        settings.put("wpa", "0");
        settings.put("channel", "6");
        settings.put("hidden", "0");
        settings.put("filter", "0");
        settings.put("apDns", "");
        settings.put("autoUpdate", "0");
        settings.put("sleep", "0");
        settings.put("enable", "1");
        settings.put("logLevel", "0");
    }

    /** Answers one command: the result code, with the output fields added to outs. */
    synchronized int answer(int code, List<byte[]> fields, List<Object> outs) {
        String[] a = new String[fields.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = new String(fields.get(i), UTF8);
        }
        int result;
        try {
            result = run(code, a, fields, outs);
        } catch (RuntimeException e) {
            outs.clear();
            result = -1;
        }
        if (logOpen) {
            log.append(String.format("cmd %04X %s -> %d\n", code, String.join(",", a), result));
        }
        return result;
    }

    private int run(int code, String[] a, List<byte[]> raw, List<Object> outs) {
        if (SET.containsKey(code)) {
            settings.put(SET.get(code), a[0]);
            return 0;
        }
        if (GET.containsKey(code)) {
            outs.add(settings.get(GET.get(code)));
            return 0;
        }
        switch (code) {
            // identity
            case BT_GET_MAC_ADDR:
                outs.add(dock.mac);
                return 0;
            case WIFI_AP_GET_MAC_ADDR:
                outs.add(WIFI_MAC);
                return 0;
            case P_GET_BLUETOOTH_VERSION:
                outs.add(BT_VERSION);
                return 0;
            case P_GET_DEVICE_STATUS:
                outs.add("0");
                return 0;
            case SYS_GET_POS_INFO: {
                String[] info = {"SN" + dock.mac.replace(":", ""), dock.device.getName(), FIRMWARE, BT_VERSION};
                outs.add(info[n(a[0])]);
                return 0;
            }
            case USB_GET_INFO:
            case USB_GET_AVAILABLE_INFO:
                outs.add(USB_INFO);
                return 0;
            case BT_SET_LOCAL_NAME:
                if (a[0].isEmpty()) {
                    return -1;
                }
                shadowOf(dock.device).setName(a[0]);
                return 0;
            case OPEN_BOX:
            case P_OPEN_CASH_BOX:
                drawerOpened++;
                return 0;
            // firmware
            case BT_DOWNLOAD_PACT:
                pack = raw.get(0);
                return pack.length > 0 ? 0 : -1;
            case BT_INSTALL_PACT:
                return install(pack);
            case BT_GET_ROM_STATE:
                outs.add(rom);
                return 0;
            case P_ENTER_OTA_DESK:
                ota = true;
                return 0;
            case P_UPGRADE_OTA:
                return ota ? install(raw.get(0)) : -1;
            // logs
            case BT_OPEN_LOG:
                logOpen = true;
                settings.put("logLevel", a[0]);
                return 0;
            case BT_CLOSE_LOG:
                logOpen = false;
                return 0;
            case BT_GET_LOG_STATE:
                outs.add((logOpen ? "1," : "0,") + settings.get("logLevel"));
                return 0;
            case BT_GET_LOG:
                outs.add(log.toString());
                return 0;
            // ethernet and network
            case ETH_SET_ADDRESS:
                nets.put(ETH, new String[]{a[0], a[1], a[2], a[3]});
                return 0;
            case ETH_GET_NET_ADDR:
                return addresses(ETH, outs);
            case NET_GET_ADDR:
                return addresses(n(a[0]), outs);
            case NET_DHCP:
            case ETH_DISCONNECT:
                settings.put("ethLink", code == NET_DHCP ? "1" : "0");
                return 0;
            case NET_SET_DNS:
                if (!nets.containsKey(n(a[0]))) {
                    return -1;
                }
                nets.get(n(a[0]))[3] = a[1];
                return 0;
            case GET_DNS_IP:
                return resolve(ETH, a[0], outs);
            case NET_DNS_RESOLV:
                return resolve(n(a[0]), a[1], outs);
            case NET_ADD_ROUTER_TABLE:
                if (!nets.containsKey(n(a[0]))) {
                    return -1;
                }
                routes.add(a[1]);
                return 0;
            case NET_PING:
                return routes.contains(a[0]) || isOwnAddress(a[0]) ? 0 : -1;
            // TCP: a handle's peer sends back what it is sent
            case TCP_OPEN:
                tcp.put(nextHandle, new ByteArrayOutputStream());
                outs.add(nextHandle++);
                return 0;
            case TCP_BIND:
            case TCP_WAIT:
                return tcp.containsKey(n(a[0])) ? 0 : -1;
            case TCP_CONNECT:
                return tcp.containsKey(n(a[0])) && tcpConnected.add(n(a[0])) ? 0 : -1;
            case TCP_WRITE:
                return tcpConnected.contains(n(a[0])) ? write(tcp.get(n(a[0])), n(a[1]), raw.get(2), outs) : -1;
            case TCP_READ:
                return tcpConnected.contains(n(a[0])) ? read(tcp.get(n(a[0])), n(a[1]), outs) : -1;
            case TCP_RESET:
            case TCP_CLOSE:
                tcpConnected.remove(n(a[0]));
                return tcp.remove(n(a[0])) != null ? 0 : -1;
            // serial ports: what is written comes back from the read
            case PORT_OPEN:
                if (n(a[0]) < 0 || n(a[0]) > 8 || !a[1].matches("\\d+,[5-8],[NOE],[12]")) {
                    return -1;
                }
                if (!ports.containsKey(n(a[0]))) {
                    ports.put(n(a[0]), new ByteArrayOutputStream());
                }
                return 0;
            case PORT_CLOSE:
                return ports.remove(n(a[0])) != null ? 0 : -4;
            case PORT_WRITE:
                return ports.containsKey(n(a[0])) ? write(ports.get(n(a[0])), n(a[1]), raw.get(2), null) : -4;
            case PORT_READ_LEN:
                if (!ports.containsKey(n(a[0]))) {
                    return -4;
                }
                outs.add(ports.get(n(a[0])).size());
                return 0;
            case PORT_READ:
                return ports.containsKey(n(a[0])) ? read(ports.get(n(a[0])), n(a[1]), outs) : -4;
            case PORT_CLR_BUF:
            case PORT_TX_SEND_OVER:
                if (!ports.containsKey(n(a[0]))) {
                    return -4;
                }
                if (code == PORT_CLR_BUF) {
                    ports.get(n(a[0])).reset();
                }
                return 0;
            // USB
            case USB_OPEN_PORT:
                if (!usb.containsKey(n(a[0]))) {
                    usb.put(n(a[0]), new ByteArrayOutputStream());
                }
                return 0;
            case USB_CLOSE_PORT:
                return usb.remove(n(a[0])) != null ? 0 : -1;
            case USB_OPEN_HID:
                hid.add(n(a[0]));
                return 0;
            case USB_CLOSE_HID:
                return hid.remove(n(a[0])) ? 0 : -1;
            case USB_IS_ONLINE:
                return usb.containsKey(n(a[0])) || hid.contains(n(a[0])) ? 0 : -1;
            case USB_PORT_WRITE:
                return usb.containsKey(n(a[0])) ? write(usb.get(n(a[0])), n(a[2]), raw.get(3), null) : -1;
            case USB_PORT_READ_LEN:
                if (!usb.containsKey(n(a[0]))) {
                    return -1;
                }
                outs.add(usb.get(n(a[0])).size());
                return 0;
            case USB_PORT_READ:
                return usb.containsKey(n(a[0])) ? read(usb.get(n(a[0])), n(a[2]), outs) : -1;
            case USB_PORT_CLR_BUF:
                if (!usb.containsKey(n(a[0]))) {
                    return -1;
                }
                usb.get(n(a[0])).reset();
                return 0;
            // Wi-Fi access point
            case WIFI_AP_INIT:
                nets.put(WIFI, new String[]{a[0], a[1], a[0], ""});
                return 0;
            case WIFI_AP_SET_INFO:
                if (!a[1].equals(settings.get("apPwd"))) {
                    return -1;
                }
                settings.put("ssid", a[0]);
                settings.put("apPwd", a[2]);
                if (a.length == 5) {
                    settings.put("apDns", a[3]);
                    settings.put("wpa", a[4]);
                }
                return 0;
            case WIFI_AP_REBOOT:
            case WIFI_AP_CLOSE:
                settings.put("enable", code == WIFI_AP_REBOOT ? "1" : "0");
                return 0;
            case WIFI_AP_GET_DEVICE:
                outs.add(0);
                outs.add("");
                return 0;
            case WIFI_AP_SET_BLACK_LIST: {
                List<String> list = list(n(a[1]));
                settings.put("filter", a[0]);
                if (n(a[2]) == 0) {
                    return list.contains(a[3]) || list.add(a[3]) ? 0 : -1;
                }
                return list.remove(a[3]) ? 0 : -1;
            }
            case WIFI_AP_GET_BLACK_WHITE_LIST: {
                List<String> list = list(n(a[0]));
                List<String> some = list.subList(0, Math.min(n(a[1]), list.size()));
                outs.add(some.size());
                outs.add(String.join(",", some));
                return 0;
            }
            case AP_SET_FIXED_FREQUENCY:
                settings.put("fixedFrequency", String.join(",", a));
                if (n(a[0]) == 1) {
                    settings.put("channel", a[1]);
                }
                return 0;
            default:
                return -1;
        }
    }

    private static int n(String text) {
        return Integer.parseInt(text.trim());
    }

    private int install(byte[] image) {
        if (image == null || image.length == 0) {
            return -1;
        }
        CRC32 crc = new CRC32();
        crc.update(image);
        rom = image.length + " bytes CRC32 " + Long.toHexString(crc.getValue());
        pack = null;
        ota = false;
        return 0;
    }

    private List<String> list(int listType) {
        if (!lists.containsKey(listType)) {
            lists.put(listType, new ArrayList<String>());
        }
        return lists.get(listType);
    }

    /** ip, gateway, mask, dns of one interface. */
    private int addresses(int type, List<Object> outs) {
        String[] net = nets.get(type);
        if (net == null) {
            return -1;
        }
        outs.add(net[0]);
        outs.add(net[2]);
        outs.add(net[1]);
        outs.add(net[3]);
        return 0;
    }

    private boolean isOwnAddress(String address) {
        for (String[] net : nets.values()) {
            if (net[0].equals(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With a DNS set on the interface: an address resolves to itself and the dock's own name to
     * its address; other names find no answer, as the dock reaches no DNS server here.
     */
    private int resolve(int type, String domain, List<Object> outs) {
        String[] net = nets.get(type);
        if (net == null || net[3].isEmpty()) {
            return -1;
        }
        if (domain.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
            outs.add(domain);
        } else if (domain.equalsIgnoreCase(dock.device.getName())) {
            outs.add(net[0]);
        } else {
            return -3;
        }
        return 0;
    }

    private static int write(ByteArrayOutputStream to, int length, byte[] data, List<Object> outs) {
        int n = Math.min(length, data.length);
        to.write(data, 0, n);
        if (outs != null) {
            outs.add(n);
        }
        return 0;
    }

    private static int read(ByteArrayOutputStream from, int length, List<Object> outs) {
        byte[] all = from.toByteArray();
        int n = Math.min(length, all.length);
        from.reset();
        from.write(all, n, all.length - n);
        outs.add(n);
        byte[] data = new byte[n];
        System.arraycopy(all, 0, data, 0, n);
        outs.add(data);
        return 0;
    }
}
