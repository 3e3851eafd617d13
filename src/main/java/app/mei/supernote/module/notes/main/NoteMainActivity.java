package app.mei.supernote.module.notes.main;

import android.app.Activity;

/*
 * @description 本地笔记主页
 */
public class NoteMainActivity extends Activity {
}
