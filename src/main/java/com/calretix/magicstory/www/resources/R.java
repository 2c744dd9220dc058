package com.calretix.magicstory.www.resources;

public final class R {
	private R() {
	}

	public static final class drawable {
		private drawable() {
		}

		public static final int mln_blank_notification = 0x7f010002;
		public static final int mln_notification = 0x7f010003;
	}
}
