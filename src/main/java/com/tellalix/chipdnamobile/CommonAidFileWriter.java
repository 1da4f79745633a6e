/*
 * Builds the terminal's common-AID config file from the parsed terminal configuration.
 * buildContent gathers every application from every config. When at least one is marked default,
 * it writes unique "AID=<name>" lines under a revision header taken from their CRC32; otherwise it
 * loads the file stored in properties.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import timber.log.Timber;

class CommonAidFileWriter extends TerminalConfigFile {

	CommonAidFileWriter() {
		this.fileName = "emv-common-aid.cfg";
	}

	@Override
	protected boolean buildContent(TerminalConfigurationParser parser) {

		ArrayList<TerminalConfigurationApplication> applications = new ArrayList<>();
		Boolean commonAidFound = false;
		for(Config config : parser.configs) {
			if(config.getApplications() != null && !config.getApplications().isEmpty()) {
				for(TerminalConfigurationApplication app : config.getApplications()) {
					// Every application is kept; isDefault only sets the flag, and buildAidList
					// filters by it again.
					if(app.isDefault())
						commonAidFound = true;
					applications.add(app);
				}
			}
		}

		if(commonAidFound) {
			String aids = buildAidList(applications);

			StringBuilder text = new StringBuilder(aids);

			// The checksum covers only the AID lines, before the header is inserted.
			Checksum crc = new CRC32();
			byte[] bytes = text.toString().getBytes();
			crc.update(bytes, 0, bytes.length);
			// Long.toHexString does not pad, so a CRC of 0x00ABCDEF gives the revision "ABCDEF".
			version = Long.toHexString(crc.getValue()).toUpperCase(Locale.US);

			text.insert(0, String.format("# $Revision: %s $%s", version, lineSeparator));

			data = text.toString().getBytes();

			return true;
		}else {
			return loadFromProperties(ChipDnaMobileProperties.FileCategory.Configuration);
		}
	}


	private String buildAidList(ArrayList<TerminalConfigurationApplication> applications) {
		//use a HashSet to skip duplicate AIDs
		HashSet<String> aids = new HashSet<>();
		for(TerminalConfigurationApplication app : applications) {
			if(app.isDefault()) {
				Timber.i("Configuring common debit aid found [aid=%s]", app.getName());
				aids.add(String.format("AID=%s", app.getName()));
			}
		}

		StringBuilder builder = new StringBuilder();
		// Line order follows the HashSet's iteration, not the order of the applications.
		for(String aid : aids) {
			builder.append(aid).append(lineSeparator);
		}
		return builder.toString();
	}
}
