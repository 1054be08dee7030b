/*
 * Holds one named save record with three byte payloads, plus a static holder for the entry the
 * save-slot screen last confirmed.
 */
package unnamed;

public final class SaveEntry {
    //注意字段内容就是用私有的属性表示
    private static SaveEntry current = null;
	private String name;
	private byte[] payload1;
	private byte[] payload2;
	private byte[] payload3;

	public static void setCurrent(SaveEntry entry) {
		current = entry;
	}

	public static SaveEntry getCurrent() {
		return current;
	}

    //存档条目：名称加三段数据
	public SaveEntry(String name, byte[] payload1, byte[] payload2, byte[] payload3) {
		// The given arrays are kept by reference, and the getters return those same arrays.
		this.name = name;
		this.payload1 = payload1;
		this.payload2 = payload2;
		this.payload3 = payload3;
	}

	public final String getName() {
		return this.name;
	}

	public final byte[] getPayload1() {
		return this.payload1;
	}

	public final byte[] getPayload2() {
		return this.payload2;
	}

	public final byte[] getPayload3() {
		return this.payload3;
	}
}
