package com.valvilio.app;

public final class R {
    public static final class xml {
        public static final int wd_all_info=0x7f080000;      public static final int wd_clear_info=0x7f080001;
        public static final int wd_enc_info=0x7f080002;      public static final int wd_feast_info=0x7f080003;
        public static final int wd_hour_info=0x7f080004;     public static final int wd_hymn_info=0x7f080005;
        public static final int wd_line_info=0x7f080006;     public static final int wd_meal_info=0x7f080007;
        public static final int wd_mood_info=0x7f080008;     public static final int wd_next_info=0x7f080009;
        public static final int wd_prayer_info=0x7f08000a;   public static final int wd_qp_info=0x7f08000b;
        public static final int wd_rand_info=0x7f08000c;     public static final int wd_saying_info=0x7f08000d;
        public static final int wd_short_info=0x7f08000e;    public static final int wd_streak_info=0x7f08000f;
        public static final int wd_sun_info=0x7f080010;      public static final int wd_sx_info=0x7f080011;
        public static final int wd_verse_info=0x7f080012;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int wd_again=0x7f070001;          public static final int wd_all_empty=0x7f070002;
        public static final int wd_all_p_prayers=0x7f070003;  public static final int wd_all_p_sayings=0x7f070004;
        public static final int wd_all_p_verses=0x7f070005;   public static final int wd_all_prayers=0x7f070006;
        public static final int wd_all_sayings=0x7f070007;    public static final int wd_all_title=0x7f070008;
        public static final int wd_all_verses=0x7f070009;     public static final int wd_clear_title=0x7f07000a;
        public static final int wd_enc_title=0x7f07000b;      public static final int wd_feast_title=0x7f07000c;
        public static final int wd_hour_title=0x7f07000d;     public static final int wd_hymn_sub=0x7f07000e;
        public static final int wd_hymn_title=0x7f07000f;     public static final int wd_img_l=0x7f070010;
        public static final int wd_img_r=0x7f070011;          public static final int wd_label_all=0x7f070012;
        public static final int wd_label_clear=0x7f070013;    public static final int wd_label_enc=0x7f070014;
        public static final int wd_label_feast=0x7f070015;    public static final int wd_label_hour=0x7f070016;
        public static final int wd_label_hymn=0x7f070017;     public static final int wd_label_line=0x7f070018;
        public static final int wd_label_meal=0x7f070019;     public static final int wd_label_mood=0x7f07001a;
        public static final int wd_label_next=0x7f07001b;     public static final int wd_label_prayer=0x7f07001c;
        public static final int wd_label_qp=0x7f07001d;       public static final int wd_label_rand=0x7f07001e;
        public static final int wd_label_saying=0x7f07001f;   public static final int wd_label_short=0x7f070020;
        public static final int wd_label_streak=0x7f070021;   public static final int wd_label_sun=0x7f070022;
        public static final int wd_label_sx=0x7f070023;       public static final int wd_label_verse=0x7f070024;
        public static final int wd_line_title=0x7f070025;     public static final int wd_meal_title=0x7f070026;
        public static final int wd_mood_1=0x7f070027;         public static final int wd_mood_2=0x7f070028;
        public static final int wd_mood_3=0x7f070029;         public static final int wd_mood_4=0x7f07002a;
        public static final int wd_mood_title=0x7f07002b;     public static final int wd_next_title=0x7f07002c;
        public static final int wd_no_state=0x7f07002d;       public static final int wd_nodata=0x7f07002e;
        public static final int wd_open=0x7f07002f;           public static final int wd_open_app=0x7f070030;
        public static final int wd_open_meal=0x7f070031;      public static final int wd_play_meal=0x7f070032;
        public static final int wd_play_prayer=0x7f070033;    public static final int wd_play_saying=0x7f070034;
        public static final int wd_play_verse=0x7f070035;     public static final int wd_prayer_title=0x7f070036;
        public static final int wd_qp_title=0x7f070037;       public static final int wd_rand_title=0x7f070038;
        public static final int wd_saying_title=0x7f070039;   public static final int wd_sc_games=0x7f07003a;
        public static final int wd_sc_hymns=0x7f07003b;       public static final int wd_sc_meal=0x7f07003c;
        public static final int wd_sc_prayers=0x7f07003d;     public static final int wd_sc_sayings=0x7f07003e;
        public static final int wd_sc_verses=0x7f07003f;      public static final int wd_short_title=0x7f070040;
        public static final int wd_stop=0x7f070041;           public static final int wd_streak_title=0x7f070042;
        public static final int wd_sun_title=0x7f070043;      public static final int wd_sx_title=0x7f070044;
        public static final int wd_tap_open=0x7f070045;       public static final int wd_text_color=0x7f070046;
        public static final int wd_verse_title=0x7f070047;
    }
    public static final class raw {
        public static final int hymn=0x7f060000,hymn_s=0x7f060001,snd_agpeya=0x7f060002,
        snd_arrow=0x7f060003,snd_gospel=0x7f060004,snd_mass=0x7f060005,snd_meeting=0x7f060006,
        snd_spare_k2=0x7f060007,snd_spare_k3=0x7f060008,snd_spare_m3=0x7f060009,
        snd_spare_pa=0x7f06000a,snd_spare_pb=0x7f06000b,snd_verse=0x7f06000c,
        wd_days=0x7f06000d,wd_enc=0x7f06000e,wd_feast=0x7f06000f,wd_sx=0x7f060010;
    }
    public static final class mipmap { public static final int ic_launcher=0x7f050000; }
    public static final class layout {
        public static final int ac_card=0x7f040000;       public static final int wd_all=0x7f040001;
        public static final int wd_line=0x7f040002;       public static final int wd_meal=0x7f040003;
        public static final int wd_mood=0x7f040004;       public static final int wd_prayer=0x7f040005;
        public static final int wd_prayer_big=0x7f040006; public static final int wd_saying=0x7f040007;
        public static final int wd_saying_big=0x7f040008; public static final int wd_short=0x7f040009;
        public static final int wd_sun=0x7f04000a;        public static final int wd_verse=0x7f04000b;
        public static final int wd_verse_big=0x7f04000c;  public static final int wd_verse_clear=0x7f04000d;
    }
    public static final class id {
        public static final int ac_img=0x7f030000;  public static final int ac_t=0x7f030001;
        public static final int ac_v=0x7f030002;    public static final int wd_a1=0x7f030003;
        public static final int wd_a2=0x7f030004;   public static final int wd_a3=0x7f030005;
        public static final int wd_img_l=0x7f030006; public static final int wd_img_r=0x7f030007;
        public static final int wd_m1=0x7f030008;   public static final int wd_m2=0x7f030009;
        public static final int wd_m3=0x7f03000a;   public static final int wd_m4=0x7f03000b;
        public static final int wd_open=0x7f03000c; public static final int wd_p=0x7f03000d;
        public static final int wd_play=0x7f03000e; public static final int wd_r=0x7f03000f;
        public static final int wd_s=0x7f030010;    public static final int wd_s1=0x7f030011;
        public static final int wd_s2=0x7f030012;   public static final int wd_s3=0x7f030013;
        public static final int wd_s4=0x7f030014;   public static final int wd_s5=0x7f030015;
        public static final int wd_s6=0x7f030016;   public static final int wd_t=0x7f030017;
        public static final int wd_v=0x7f030018;
    }
    public static final class drawable { public static final int ac_logo_s=0x7f020000,wd_btn=0x7f020001,wd_btn2=0x7f020002,wd_card=0x7f020003,wd_clear=0x7f020004,wd_left=0x7f020005,wd_right=0x7f020006,wd_stop=0x7f020007; }
    public static final class color { public static final int wd_bg=0x7f010000,wd_gold=0x7f010001,wd_sub=0x7f010002,wd_text=0x7f010003,wd_title=0x7f010004; }
}
