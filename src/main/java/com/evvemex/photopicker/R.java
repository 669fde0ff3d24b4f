package com.evvemex.photopicker;

/**
 * Wrapper class for R resources provided by Android.
 */
public final class R {
	private R() {
	}

	public static final class anim {
		private anim() {
		}

		public static int fade_in = 2130771992;
		public static int fade_out = 2130771993;
	}

	public static final class attr {
		private attr() {
		}

		public static int aspectRatioX = 2130903089;
		public static int aspectRatioY = 2130903090;
		public static int fixAspectRatio = 2130903213;
		public static int guidelines = 2130903248;
		public static int imageResource = 2130903258;
	}

	public static final class dimen {
		private dimen() {
		}

		public static int activity_horizontal_margin = 2131099729;
		public static int activity_vertical_margin = 2131099730;
	}

	public static final class drawable {
		private drawable() {
		}

		public static int ic_camera_turn_click = 2131165283;
		public static int ic_camera_turn_normal = 2131165284;
		public static int ic_close_click = 2131165286;
		public static int ic_close_normal = 2131165287;
		public static int ic_close_selector = 2131165288;
		public static int ic_corp_flip_click = 2131165289;
		public static int ic_corp_flip_normal = 2131165290;
		public static int ic_focus_failed = 2131165291;
		public static int ic_focus_focused = 2131165292;
		public static int ic_focus_focusing = 2131165293;
		public static int ic_ok_click = 2131165294;
		public static int ic_ok_normal = 2131165295;
		public static int ic_ok_selector = 2131165296;
		public static int ic_picture_click = 2131165298;
		public static int ic_picture_normal = 2131165299;
		public static int ic_takephoto_click = 2131165301;
		public static int ic_takephoto_normal = 2131165302;
		public static int ic_takephoto_selector = 2131165303;
	}

	public static final class id {
		private id() {
		}

		public static int CropImageView = 2131230722;
		public static int CropOverlayView = 2131230723;
		public static int ImageView_image = 2131230725;
		public static int action_settings = 2131230783;
		public static int cameraPreview = 2131230807;
		public static int crop_hint = 2131230819;
		public static int cropper_layout = 2131230820;
		public static int hint = 2131230861;
		public static int home_custom_top_relative = 2131230864;
		public static int image = 2131230872;
		public static int ivCameraTurn = 2131230876;
		public static int ivChoosePicture = 2131230877;
		public static int ivClose = 2131230878;
		public static int ivTakePhoto = 2131230879;
		public static int off = 2131230902;
		public static int on = 2131230903;
		public static int onTouch = 2131230904;
		public static int root_layout = 2131230924;
		public static int take_photo_layout = 2131230981;
		public static int view_focus = 2131231003;
	}

	public static final class layout {
		private layout() {
		}

		public static int activity_show_croppered = 2131427357;
		public static int activity_take_phote = 2131427358;
		public static int crop_image_view = 2131427359;
		public static int image_view_layout = 2131427362;
	}

	public static final class menu {
		private menu() {
		}

		public static int menu_main = 2131492864;
		public static int menu_show_croppered = 2131492865;
		public static int menu_take_phote = 2131492866;
	}

	public static final class mipmap {
		private mipmap() {
		}

		public static int ic_launcher = 2131558400;
	}

	public static final class string {
		private string() {
		}

		public static int action_settings = 2131689499;
		public static int app_name = 2131689502;
		public static int hello_world = 2131689510;
		public static int title_activity_show_croppered = 2131689517;
		public static int title_activity_take_phote = 2131689518;
	}

	public static final class style {
		private style() {
		}

		public static int AppTheme = 2131755013;
	}

	public static final class styleable {
		private styleable() {
		}

		public static int[] CropImageView = { 2130903089, 2130903090,
				2130903213, 2130903248, 2130903258, };
		public static int CropImageView_aspectRatioX = 0;
		public static int CropImageView_aspectRatioY = 1;
		public static int CropImageView_fixAspectRatio = 2;
		public static int CropImageView_guidelines = 3;
		public static int CropImageView_imageResource = 4;
	}

	public static final class xml {
		private xml() {
		}

		public static int file_paths = 2131886081;
	}
}
