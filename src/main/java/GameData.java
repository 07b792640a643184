/*
 * Saved settings, progress and high scores. The constructor reads them from the record store
 * named by storeName, keeping the defaults when it holds nothing yet, and saveData writes them
 * back as one record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

class GameData {
	private App app;
	private String storeName;

	// 0 until the licence agreement is accepted
	protected int licenseAccepted = 0;
	// the reached level; below 1 there is nothing to continue
	protected int progress = 0;
	protected long[] scores;
	protected String[] names;
	// set on the rows entered by the player
	protected boolean[] flags;
	protected String playerName = "";
	private boolean soundOn = true;
	private boolean vibraOn = true;

	public GameData(App game, String storeName) {
		app = game;
		this.storeName = storeName;
		// the table starts with the character names and falling scores
		names = new String[Labels.characterNames.length];
		scores = new long[names.length];
		flags = new boolean[names.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = Labels.characterNames[i];
			scores[i] = (names.length - i) * 100;
		}
		loadData();
	}

	private void loadData() {
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			try {
				if (rs.getNumRecords() == 0)
					return;
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				licenseAccepted = in.readInt();
				progress = in.readInt();
				soundOn = in.readBoolean();
				vibraOn = in.readBoolean();
				playerName = in.readUTF();
				for (int i = 0; i < names.length; i++) {
					scores[i] = in.readLong();
					names[i] = in.readUTF();
					flags[i] = in.readBoolean();
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			// an unreadable store leaves the rest at the defaults
		}
	}

	protected void saveData() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(licenseAccepted);
			out.writeInt(progress);
			out.writeBoolean(soundOn);
			out.writeBoolean(vibraOn);
			out.writeUTF(playerName);
			for (int i = 0; i < names.length; i++) {
				out.writeLong(scores[i]);
				out.writeUTF(names[i]);
				out.writeBoolean(flags[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			try {
				if (rs.getNumRecords() == 0)
					rs.addRecord(data, 0, data.length);
				else
					rs.setRecord(1, data, 0, data.length);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			// the data stays in memory when the store cannot be written
		}
	}

	protected boolean isSoundOn() {
		return soundOn;
	}

	protected boolean setSoundOn(boolean on) {
		return soundOn = on;
	}

	protected boolean isVibraOn() {
		return vibraOn;
	}

	protected boolean setVibraOn(boolean on) {
		return vibraOn = on;
	}
}
