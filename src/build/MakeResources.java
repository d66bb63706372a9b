/*
 * Build step (run by Maven before the classes are packed): writes every file the game reads into
 * the class folder. Rocky.rsg is compiled from the readable layouts and strings in
 * src/main/rsg/Rocky.txt, in the record formats of win.findSection, the section constructor of win
 * and win.loadStrings. The art is plain placeholder data: flat-coloured paletted PNGs of the sizes
 * the game cuts from, one flat colour per palette in rockpal.muk, one-frame animations in
 * rocky.anm and a silent intro.mid.
 *
 * Usage: java MakeResources.java <Rocky.txt> <output folder>
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class MakeResources {
	static File out;

	public static void main(String[] args) throws IOException {
		out = new File(args[1]);
		out.mkdirs();
		write("Rocky.rsg", compileLayouts(Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8)));
		images();
		write("rockpal.muk", palettes());
		write("rocky.anm", animations());
		// format 0, one track holding only its end
		write("intro.mid", new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
				'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0 });
	}

	/**
	 * Lines: "screen NAME flags left top width height", then children "button|text|image id flags
	 * colour1 colour2 left top width height text" (colours in hex; for an image the two values are
	 * its draw offsets and the text its file), or "strings NAME" followed by "id text" lines.
	 * "\n" in a text is a line break; '#' starts a comment line.
	 */
	static byte[] compileLayouts(List<String> lines) throws IOException {
		List<String> names = new ArrayList<>();
		List<ByteArrayOutputStream> bodies = new ArrayList<>();
		List<Integer> childCounts = new ArrayList<>();
		TreeMap<Integer, String> strings = null;
		DataOutputStream body = null;
		for (String raw : lines) {
			String line = raw.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\s+", 10);
			if (f[0].equals("screen") || f[0].equals("strings")) {
				if (strings != null)
					writeStrings(body, strings);
				strings = f[0].equals("strings") ? new TreeMap<>() : null;
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				names.add(f[1]);
				bodies.add(bytes);
				childCounts.add(0);
				body = new DataOutputStream(bytes);
				if (strings == null) {
					body.writeInt(Integer.parseInt(f[2]));
					body.writeInt(0); // child count, patched below
					for (int i = 3; i < 7; i++)
						body.writeByte(Integer.parseInt(f[i]));
				}
			} else if (strings != null) {
				String[] kv = line.split("\\s+", 2);
				strings.put(Integer.valueOf(kv[0]), kv.length > 1 ? unescape(kv[1]) : "");
			} else {
				int type = f[0].equals("button") ? 0 : f[0].equals("text") ? 1 : 2;
				body.writeInt(Integer.parseInt(f[1]));
				body.writeInt(Integer.parseInt(f[2]));
				body.writeInt(Integer.parseInt(f[3], 16));
				body.writeInt(Integer.parseInt(f[4], 16));
				body.writeByte(type);
				for (int i = 5; i < 9; i++)
					body.writeByte(Integer.parseInt(f[i]));
				body.writeUTF(f.length > 9 ? unescape(f[9]) : "");
				childCounts.set(childCounts.size() - 1, childCounts.get(childCounts.size() - 1) + 1);
			}
		}
		if (strings != null)
			writeStrings(body, strings);

		int offset = 36 + 6;
		for (String name : names)
			offset += 6 + name.length();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(file);
		data.write(new byte[32]);
		data.writeInt(0x10000000);
		for (int i = 0; i < names.size(); i++) {
			data.writeUTF(names.get(i));
			data.writeInt(offset);
			offset += bodies.get(i).size();
		}
		data.writeUTF("");
		data.writeInt(0);
		for (int i = 0; i < names.size(); i++) {
			byte[] section = bodies.get(i).toByteArray();
			if (section.length >= 8 && childCounts.get(i) > 0) {
				int n = childCounts.get(i);
				section[4] = (byte) (n >> 24);
				section[5] = (byte) (n >> 16);
				section[6] = (byte) (n >> 8);
				section[7] = (byte) n;
			}
			data.write(section);
		}
		return file.toByteArray();
	}

	static void writeStrings(DataOutputStream body, TreeMap<Integer, String> strings) throws IOException {
		body.writeInt(strings.size());
		for (Integer key : strings.keySet()) {
			body.writeInt(key);
			body.writeUTF(strings.get(key));
		}
	}

	static String unescape(String text) {
		return text.replace("\\n", "\n");
	}

	static final int PLAYER = 0x3366FF, OPPONENT = 0xDD3333, TRAINER = 0x33AA33;

	static void images() throws IOException {
		// font sheets: 28 cells a row, every pixel palette entry 0, the glyph colour
		png("smlFont.png", 252, 30, new int[] { 0xFFFFFF }, null);
		png("lrgFont.png", 336, 39, new int[] { 0xFFFFFF }, null);
		png("menuHeader.png", 130, 30, new int[] { 0x802020 }, null);
		png("menusel.png", 100, 12, new int[] { 0x2040A0 }, null);
		// icons: a column of 20 px per kind, the top row of 19 px is the focused one
		png("icons.png", 60, 38, new int[] { 0x40E040, 0x206020, 0xE04040, 0x602020, 0x4080FF, 0x203060 },
				(x, y) -> (x / 20) * 2 + (y < 19 ? 0 : 1));
		png("menu.png", 16, 16, new int[] { 0x802020 }, null);
		for (String flip : new String[] { "", "_flip" }) {
			png("R_BODY" + flip + ".png", 132, 113, new int[] { PLAYER }, null);
			png("R_LEG" + flip + ".png", 236, 7, new int[] { PLAYER }, null);
			png("R_HEAD" + flip + ".png", 76, 40, new int[] { PLAYER }, null);
			png("A_HEAD" + flip + ".png", 76, 40, new int[] { OPPONENT }, null);
			png("R_GEAR" + flip + ".png", 12, 89, new int[] { TRAINER }, null);
		}
		png("crowd.png", 38, 76, new int[] { 0x404050, 0x303040 }, (x, y) -> (y / 8) % 2);
		png("gym.png", 38, 76, new int[] { 0x605040, 0x504030 }, (x, y) -> (y / 8) % 2);
		png("m_ropes.png", 48, 31, new int[] { 0x93150D }, null);
		png("ropes2.png", 48, 31, new int[] { 0x93150D }, null);
		png("bell.png", 104, 14, new int[] { 0xC0A000 }, null);
		png("Text.png", 152, 64, new int[] { 0xFFFF00 }, null);
		png("CLOCK_FT.png", 12, 48, new int[] { 0xFFFFFF }, null);
		for (String name : new String[] { "sparlgt.png", "lifebars.png", "subbars.png", "NAME_FT.png", "cflash.png", "SWEAT.png" })
			png(name, 16, 16, new int[] { 0xFFFFFF }, null);
	}

	interface Pixels {
		int index(int x, int y);
	}

	/** An 8-bit paletted PNG: IHDR, PLTE, IDAT, IEND. */
	static void png(String name, int width, int height, int[] palette, Pixels pixels) throws IOException {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(width);
		h.writeInt(height);
		h.write(new byte[] { 8, 3, 0, 0, 0 });
		chunk(file, "IHDR", header.toByteArray());
		byte[] plte = new byte[palette.length * 3];
		for (int i = 0; i < palette.length; i++) {
			plte[i * 3] = (byte) (palette[i] >> 16);
			plte[i * 3 + 1] = (byte) (palette[i] >> 8);
			plte[i * 3 + 2] = (byte) palette[i];
		}
		chunk(file, "PLTE", plte);
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(image)) {
			for (int y = 0; y < height; y++) {
				z.write(0);
				for (int x = 0; x < width; x++)
					z.write(pixels == null ? 0 : pixels.index(x, y));
			}
		}
		chunk(file, "IDAT", image.toByteArray());
		chunk(file, "IEND", new byte[0]);
		write(name, file.toByteArray());
	}

	static void chunk(ByteArrayOutputStream file, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(file);
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		d.writeInt(data.length);
		d.write(typeBytes);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}

	/** Rocky.GetMukFileStream: a little-endian count, 24-byte entries, then 768-byte palettes. */
	static byte[] palettes() {
		String[] names = { "b_body", "b_tbody", "i_body", "w_tbody", "r_body2", "usa_leg", "c_leg", "i_leg", "r_leg",
				"t_tleg", "a_tleg", "r_tleg", "r_leg2", "c_leg2", "a_head", "c_head", "i_head", "r_head", "t_head",
				"t_gear", "fight2", "gym", "fight34" };
		int dataStart = 4 + 24 * names.length;
		byte[] muk = new byte[dataStart + 768 * names.length];
		littleEndian(muk, 0, names.length);
		for (int i = 0; i < names.length; i++) {
			String name = names[i] + ".act";
			System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, muk, 4 + 24 * i, name.length());
			littleEndian(muk, 4 + 24 * i + 16, dataStart + 768 * i);
			littleEndian(muk, 4 + 24 * i + 20, 768);
			int colour = name.startsWith("r_body2") ? 0x2244AA : name.startsWith("r_") ? PLAYER
					: name.startsWith("t_") || name.startsWith("w_") ? TRAINER
					: name.startsWith("gym") ? 0x808080
					: name.startsWith("fight2") ? 0xD7D53D
					: name.startsWith("fight34") ? 0xCBCBCB : OPPONENT;
			for (int c = 0; c < 256; c++) {
				muk[dataStart + 768 * i + c * 3] = (byte) (colour >> 16);
				muk[dataStart + 768 * i + c * 3 + 1] = (byte) (colour >> 8);
				muk[dataStart + 768 * i + c * 3 + 2] = (byte) colour;
			}
		}
		return muk;
	}

	static void littleEndian(byte[] buffer, int offset, int value) {
		for (int i = 0; i < 4; i++)
			buffer[offset + i] = (byte) (value >> (8 * i));
	}

	/**
	 * Scene.loadAnimation: version, format 1, 29 animations of one frame with four parts (body,
	 * legs, head, gear) of two bytes each, a cell and a layer; the legs lie under the rest. Each
	 * animation takes its own cells, within the sheets' region tables of Scene.
	 */
	static byte[] animations() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(1);
		bytes.write(1);
		bytes.write(0);
		bytes.write(29);
		for (int a = 0; a < 29; a++) {
			bytes.writeBytes(new byte[] { 1, 4, 8, 1, 2, 2, 2, 2 });
			bytes.writeBytes(new byte[] { (byte) (a % 19), 1, (byte) (a % 16), 0, (byte) (a % 13), 1, (byte) (a % 10), 1 });
		}
		return bytes.toByteArray();
	}

	static void write(String name, byte[] data) throws IOException {
		try (FileOutputStream file = new FileOutputStream(new File(out, name))) {
			file.write(data);
		}
	}
}
