// Converts one video to HLS for KTConveter, which runs it once per video:
//   node classify_convert_single_enc_win.js <input video> <output folder> <log file>
// H.264 video and AAC audio (where the input has sound) go to <output>/index.m3u8 and its .ts
// segments; ffmpeg's own log is appended to <log file>, and standard output only carries
// "conversion process: N%" lines, as the window reads nothing else.
'use strict';

const { spawn } = require('child_process');
const fs = require('fs');
const path = require('path');
const readline = require('readline');
const ffmpegPath = require('@ffmpeg-installer/ffmpeg').path;

const [input, output, logFile] = process.argv.slice(2);
if (!logFile) {
    console.error('usage: node classify_convert_single_enc_win.js <input video> <output folder> <log file>');
    process.exit(2);
}

// "HH:MM:SS.ss" to seconds
const toSeconds = (hms) => hms.split(':').reduce((sum, part) => sum * 60 + Number(part), 0);

fs.mkdirSync(output, { recursive: true });
const log = fs.createWriteStream(logFile, { flags: 'a' });
log.write(`\n===== ${input} -> ${output}\n`);

const ffmpeg = spawn(ffmpegPath, [
    '-hide_banner', '-nostdin', '-y', '-i', input,
    '-map', '0:v:0', '-map', '0:a:0?',
    '-c:v', 'libx264', '-pix_fmt', 'yuv420p', '-c:a', 'aac',
    '-f', 'hls', '-hls_time', '10', '-hls_list_size', '0',
    '-hls_segment_filename', path.join(output, 'index%d.ts'),
    '-progress', 'pipe:1', '-nostats',
    path.join(output, 'index.m3u8'),
], { stdio: ['ignore', 'pipe', 'pipe'] });

let duration = 0;
let percent = -1;
const report = (value) => {
    if (value > percent) {
        percent = value;
        console.log(`conversion process: ${percent}%`);
    }
};

// ffmpeg's log: kept in the log file, and read for the input's duration
readline.createInterface({ input: ffmpeg.stderr }).on('line', (line) => {
    log.write(line + '\n');
    const found = !duration && /Duration: (\d+:\d+:[\d.]+)/.exec(line);
    if (found) {
        duration = toSeconds(found[1]);
    }
});

// -progress reports how far the output has come, as key=value lines
readline.createInterface({ input: ffmpeg.stdout }).on('line', (line) => {
    const found = /^out_time=(\d+:\d+:[\d.]+)$/.exec(line);
    if (found && duration > 0) {
        report(Math.min(99, Math.floor((100 * toSeconds(found[1])) / duration)));
    }
});

const finish = (code, reason) => {
    log.end(`===== ${reason}\n`, () => process.exit(code));
};
// a start that fails is followed by 'close', which ends the run
ffmpeg.on('error', (err) => log.write(`ffmpeg did not start: ${err.message}\n`));
ffmpeg.on('close', (code, signal) => {
    if (code === 0) {
        report(100);
        finish(0, 'done');
    } else {
        finish(code || 1, `ffmpeg failed (${signal || code})`);
    }
});
