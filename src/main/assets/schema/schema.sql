CREATE TABLE IF NOT EXISTS gzh (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, openid TEXT, imgurl TEXT, avatar BLOB, type INTEGER);
CREATE TABLE IF NOT EXISTS custom_gzh_msglist (id TEXT PRIMARY KEY, openid TEXT, title TEXT, imglink TEXT, time TEXT, count INTEGER DEFAULT 0, url TEXT, tag TEXT, status INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS banner_img (id TEXT PRIMARY KEY, title TEXT, imgurl TEXT, img BLOB, content TEXT, time TEXT, imglocalpath TEXT);
