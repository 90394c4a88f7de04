/*
 * Stand-in for the portal server's extra data API (see PortalServer), which can't be had here. It
 * serves a game's extra data from games/<app id>/ in the data folder: game.properties (package_name,
 * title, title_kana, version, key, light_version, external, union, playing) and the game's plain
 * files in files/ (and, for a small variant, light/). It builds what the app downloads from them:
 * the index (meta) file, tab-separated, and one zip per 5 MB part of each file, with sizes and
 * CRC32s. Common data comes from common/<version>/<file>, figure data from figure/figure.pb and the
 * avatar from figure/avatar.dat.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.dalrivik.portal.model.ApiUrls;

import org.json.JSONObject;

class ExtraDataApi {

	/** The part size the app counts with (ExtraDataManager.neededSizeFor). */
	static final int PART_SIZE = 5 * 1024 * 1024;

	/** Where a game's files are served: <base>/extradata/<id>/, the small variant under /light/. */
	static final String FILES_PATH = "/extradata/";

	static void register(final PortalServer server) {
		server.route(ApiUrls.DOWNLOAD_INFO_URL, "", request -> {
			File game = game(server, request.param("id", ""));
			boolean small = "1".equals(request.param("is_install_small", "0"));
			JSONObject info = new JSONObject();
			info.put("url", game == null || !variant(game, small).isDirectory() ? JSONObject.NULL
					: ApiUrls.baseUrl + FILES_PATH + (small ? "light/" : "") + game.getName() + "/");
			return PortalServer.json(info.toString());
		});
		server.route(ApiUrls.UPDATE_URL, "", request -> {
			File game = game(server, request.param("id", ""));
			if (game == null)
				return PortalServer.text(404, "no such game");
			Properties p = Pages.properties(new File(game, "game.properties"));
			boolean small = "1".equals(request.param("is_install_small", "0"));
			int normal = Integer.parseInt(p.getProperty("version", "1"));
			int light = Integer.parseInt(p.getProperty("light_version", "0"));
			JSONObject update = new JSONObject();
			update.put("is_newest", Integer.parseInt(request.param("v", "-1")) >= (small ? light : normal));
			update.put("isExtSmallFlg", variant(game, true).isDirectory() ? "1" : "0");
			update.put("normal_version", normal);
			update.put("light_version", light);
			return PortalServer.json(update.toString());
		});
		server.route(ApiUrls.APP_STATUS_URL, "", request -> {
			Properties p = gameProperties(server, request.param("id", ""));
			JSONObject status = new JSONObject();
			status.put("external", Integer.parseInt(p.getProperty("external", "0")));
			status.put("union", Integer.parseInt(p.getProperty("union", "0")));
			return PortalServer.json(status.toString());
		});
		server.route(ApiUrls.PLAYING_STATUS_URL, "", request -> {
			Properties p = gameProperties(server, request.param("id", ""));
			return PortalServer.json(new JSONObject().put("playing", Integer.parseInt(p.getProperty("playing", "0"))).toString());
		});
		server.route(ApiUrls.REPORT_INSTALLED_URL, "", request ->
				PortalServer.json(new JSONObject().put("result", game(server, request.param("app_id", "")) != null).toString()));
		server.route("/downloader/", request -> PortalServer.json(new JSONObject().put("result", true).toString()));
		server.route(ApiUrls.COMMON_JSON_URL, "", request -> {
			int latest = latestCommon(server);
			JSONObject common = new JSONObject();
			common.put("url", latest < 0 ? JSONObject.NULL : ApiUrls.baseUrl + FILES_PATH + "common/");
			common.put("version", latest);
			common.put("is_newest", Integer.parseInt(request.param("v", "0")) >= latest);
			return PortalServer.json(common.toString());
		});
		server.route(ApiUrls.FIGURE_CRC_URL, "", request -> {
			File figure = new File(server.data, "figure/figure.pb");
			return figure.isFile() ? PortalServer.text(200, Long.toHexString(crc(Files.readAllBytes(figure.toPath()))))
					: PortalServer.text(404, "no figure data");
		});
		server.route(ApiUrls.FIGURE_DATA_URL, "", request -> file(new File(server.data, "figure/figure.pb")));
		server.route(ApiUrls.AVATAR_URL, "", request -> file(new File(server.data, "figure/avatar.dat")));
		server.route(FILES_PATH, request -> {
			String[] path = request.path.substring(FILES_PATH.length()).split("/");
			if (path.length == 3 && path[0].equals("common")) {
				File dir = new File(server.data, "common/" + path[1]);
				File data = commonFile(dir);
				if (data == null)
					return PortalServer.text(404, "no common data");
				if (path[2].equals("index.txt"))
					return PortalServer.text(200, dir.getName() + "," + data.getName() + "," + data.length() + ","
							+ Long.toHexString(crc(Files.readAllBytes(data.toPath()))));
				return file(new File(dir, path[2]));
			}
			boolean small = path[0].equals("light");
			int at = small ? 1 : 0;
			File game = path.length == at + 2 ? game(server, path[at]) : null;
			if (game == null || !variant(game, small).isDirectory())
				return PortalServer.text(404, "no such file");
			if (path[at + 1].equals("index.txt"))
				return PortalServer.text(200, index(game, small));
			for (Part part : parts(variant(game, small)))
				if (part.zipName.equals(path[at + 1]))
					return new PortalServer.Response(200, "application/zip", part.zip);
			return PortalServer.text(404, "no such part");
		});
	}

	/** One zip part of a file: its slice of the file, zipped as one entry named as the zip. */
	static class Part {
		String zipName;
		String fileName;
		int index;
		byte[] zip;
		long totalSize;
		long fileCrc;
	}

	/** The index (meta) file: the header line, then one line per part, as ExtraDataManager reads it. */
	static String index(File game, boolean small) throws IOException {
		Properties p = Pages.properties(new File(game, "game.properties"));
		List<Part> parts = parts(variant(game, small));
		long size = 0;
		for (Part part : parts)
			size += part.index == 0 ? part.totalSize : 0;
		String version = small ? p.getProperty("light_version", "0") : p.getProperty("version", "1");
		StringBuilder text = new StringBuilder();
		text.append(game.getName()).append('\t').append(p.getProperty("package_name")).append('\t').append(version)
				.append('\t').append(p.getProperty("key", "data")).append('\t').append(p.getProperty("title"))
				.append('\t').append(p.getProperty("title_kana")).append('\t').append(size)
				.append('\t').append(small ? 1 : 0);
		for (Part part : parts)
			text.append('\n').append(part.zipName).append('\t').append(part.fileName).append('\t').append(part.index)
					.append('\t').append(part.zip.length).append('\t').append(Long.toHexString(crc(part.zip)))
					.append('\t').append(version).append('\t').append(part.totalSize)
					.append('\t').append(Long.toHexString(part.fileCrc));
		return text.toString();
	}

	/** The parts of every file in dir, by file name and part index. */
	static List<Part> parts(File dir) throws IOException {
		List<Part> parts = new ArrayList<Part>();
		File[] files = dir.listFiles(File::isFile);
		Arrays.sort(files);
		for (File file : files) {
			byte[] data = Files.readAllBytes(file.toPath());
			for (int i = 0; i == 0 || i * PART_SIZE < data.length; i++) {
				Part part = new Part();
				String entry = file.getName().replace('.', '_') + "_" + i;
				part.zipName = entry + ".zip";
				part.fileName = file.getName();
				part.index = i;
				part.totalSize = data.length;
				part.fileCrc = crc(data);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ZipOutputStream zip = new ZipOutputStream(bytes);
				ZipEntry zipEntry = new ZipEntry(entry);
				zipEntry.setTime(0L);
				zip.putNextEntry(zipEntry);
				zip.write(data, i * PART_SIZE, Math.min(PART_SIZE, data.length - i * PART_SIZE));
				zip.closeEntry();
				zip.close();
				part.zip = bytes.toByteArray();
				parts.add(part);
			}
		}
		return parts;
	}

	static File game(PortalServer server, String id) {
		File game = new File(server.data, "games/" + id);
		return !id.isEmpty() && new File(game, "game.properties").isFile() ? game : null;
	}

	static Properties gameProperties(PortalServer server, String id) throws IOException {
		File game = game(server, id);
		return game == null ? new Properties() : Pages.properties(new File(game, "game.properties"));
	}

	static File variant(File game, boolean small) {
		return new File(game, small ? "light" : "files");
	}

	/** The newest common data version (the highest numbered folder holding a file), or -1. */
	static int latestCommon(PortalServer server) {
		int latest = -1;
		File[] dirs = new File(server.data, "common").listFiles();
		for (File dir : dirs == null ? new File[0] : dirs)
			if (dir.getName().matches("\\d+") && commonFile(dir) != null)
				latest = Math.max(latest, Integer.parseInt(dir.getName()));
		return latest;
	}

	/** The one common data file of a version folder. */
	static File commonFile(File dir) {
		File[] files = dir.listFiles(File::isFile);
		return files == null || files.length == 0 ? null : files[0];
	}

	static long crc(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return crc.getValue();
	}

	static PortalServer.Response file(File f) throws IOException {
		return f.isFile() ? new PortalServer.Response(200, "application/octet-stream", Files.readAllBytes(f.toPath()))
				: PortalServer.text(404, "no such file");
	}
}
