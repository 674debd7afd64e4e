// native-lib: the frame point generators (Frame) and the greedy string-art weaver (LineWeaver).
// The functions are declared in Kotlin companion objects, so their JNI class is Outer$Companion.
// Points run anticlockwise as seen on the screen (y grows downwards), point 0 at the bottom.
#include <jni.h>

#include <algorithm>
#include <cmath>
#include <vector>

namespace {

struct Pt {
    float x, y;
};

// Places out.size() points evenly by length along the closed polygon that starts at poly[0].
void resampleClosed(const std::vector<Pt> &poly, std::vector<Pt> &out) {
    const size_t n = poly.size();
    if (n == 0 || out.empty()) return;
    std::vector<double> segLen(n);
    double total = 0;
    for (size_t i = 0; i < n; i++) {
        const Pt &a = poly[i], &b = poly[(i + 1) % n];
        segLen[i] = std::hypot(b.x - a.x, b.y - a.y);
        total += segLen[i];
    }
    size_t seg = 0;
    double segStart = 0;
    for (size_t k = 0; k < out.size(); k++) {
        const double d = total * k / out.size();
        while (seg < n - 1 && segStart + segLen[seg] < d) {
            segStart += segLen[seg];
            seg++;
        }
        const Pt &a = poly[seg], &b = poly[(seg + 1) % n];
        const double t = segLen[seg] > 0 ? (d - segStart) / segLen[seg] : 0;
        out[k] = {static_cast<float>(a.x + (b.x - a.x) * t), static_cast<float>(a.y + (b.y - a.y) * t)};
    }
}

void writePoints(JNIEnv *env, const std::vector<Pt> &pts, jfloatArray px, jfloatArray py) {
    std::vector<jfloat> xs(pts.size()), ys(pts.size());
    for (size_t i = 0; i < pts.size(); i++) {
        xs[i] = pts[i].x;
        ys[i] = pts[i].y;
    }
    env->SetFloatArrayRegion(px, 0, static_cast<jsize>(xs.size()), xs.data());
    env->SetFloatArrayRegion(py, 0, static_cast<jsize>(ys.size()), ys.data());
}

std::vector<Pt> readPoints(JNIEnv *env, jfloatArray px, jfloatArray py) {
    const jsize n = env->GetArrayLength(px);
    std::vector<jfloat> xs(n), ys(n);
    env->GetFloatArrayRegion(px, 0, n, xs.data());
    env->GetFloatArrayRegion(py, 0, n, ys.data());
    std::vector<Pt> pts(n);
    for (jsize i = 0; i < n; i++) pts[i] = {xs[i], ys[i]};
    return pts;
}

// Fills px, py with their length of points spread evenly along the closed polygon.
void writeResampled(JNIEnv *env, const std::vector<Pt> &poly, jfloatArray px, jfloatArray py) {
    std::vector<Pt> pts(env->GetArrayLength(px));
    resampleClosed(poly, pts);
    writePoints(env, pts, px, py);
}

// Calls visit(index) for each pixel on the straight line from a to b, inside rows x cols.
template <typename F>
void forLinePixels(const Pt &a, const Pt &b, int rows, int cols, F visit) {
    const float dx = b.x - a.x, dy = b.y - a.y;
    const int steps = std::max(1, static_cast<int>(std::ceil(std::max(std::fabs(dx), std::fabs(dy)))));
    for (int s = 0; s <= steps; s++) {
        const int x = static_cast<int>(a.x + dx * s / steps + 0.5f);
        const int y = static_cast<int>(a.y + dy * s / steps + 0.5f);
        if (x >= 0 && x < cols && y >= 0 && y < rows) visit(y * cols + x);
    }
}

}  // namespace

extern "C" JNIEXPORT void JNICALL
Java_com_lanbevik_stringface_img_Frame_00024Companion_getCircleFrame(
        JNIEnv *env, jobject, jint width, jint height, jfloatArray px, jfloatArray py) {
    const jsize n = env->GetArrayLength(px);
    const double r = std::min(width, height) / 2.0, cx = width / 2.0, cy = height / 2.0;
    std::vector<Pt> pts(n);
    for (jsize i = 0; i < n; i++) {
        // angle 0 is the bottom; growing angles go right, up, left on the screen
        const double a = 2 * M_PI * i / n;
        pts[i] = {static_cast<float>(cx + r * std::sin(a)), static_cast<float>(cy + r * std::cos(a))};
    }
    writePoints(env, pts, px, py);
}

extern "C" JNIEXPORT void JNICALL
Java_com_lanbevik_stringface_img_Frame_00024Companion_getSquareFrame(
        JNIEnv *env, jobject, jint width, jint height, jfloatArray px, jfloatArray py) {
    const float side = static_cast<float>(std::min(width, height));
    const float left = (width - side) / 2, top = (height - side) / 2;
    const float right = left + side, bottom = top + side;
    const std::vector<Pt> outline = {
            {left + side / 2, bottom}, {right, bottom}, {right, top}, {left, top}, {left, bottom}};
    writeResampled(env, outline, px, py);
}

extern "C" JNIEXPORT void JNICALL
Java_com_lanbevik_stringface_img_Frame_00024Companion_getContourFrame(
        JNIEnv *env, jobject, jint width, jint height, jfloatArray cx, jfloatArray cy,
        jfloatArray px, jfloatArray py) {
    std::vector<Pt> contour = readPoints(env, cx, cy);
    const size_t m = contour.size();
    if (m == 0) return;

    float minX = contour[0].x, maxX = minX, minY = contour[0].y, maxY = minY;
    for (const Pt &p : contour) {
        minX = std::min(minX, p.x), maxX = std::max(maxX, p.x);
        minY = std::min(minY, p.y), maxY = std::max(maxY, p.y);
    }
    const float side = static_cast<float>(std::min(width, height));
    const float scale = side / std::max(1.0f, std::max(maxX - minX, maxY - minY));
    const float offX = width / 2.0f - scale * (minX + maxX) / 2;
    const float offY = height / 2.0f - scale * (minY + maxY) / 2;
    double area2 = 0;  // the shoelace sum is negative for anticlockwise on the screen
    size_t bottom = 0;
    for (size_t i = 0; i < m; i++) {
        const Pt &a = contour[i], &b = contour[(i + 1) % m];
        area2 += static_cast<double>(a.x) * b.y - static_cast<double>(b.x) * a.y;
        if (a.y > contour[bottom].y) bottom = i;
    }
    for (Pt &p : contour) p = {offX + scale * p.x, offY + scale * p.y};
    std::rotate(contour.begin(), contour.begin() + bottom, contour.end());
    if (area2 > 0) std::reverse(contour.begin() + 1, contour.end());
    writeResampled(env, contour, px, py);
}

extern "C" JNIEXPORT void JNICALL
Java_com_lanbevik_stringface_img_LineWeaver_00024Companion_getLines(
        JNIEnv *env, jobject, jint rows, jint cols, jbyteArray gray, jbyteArray contourMask,
        jfloatArray px, jfloatArray py, jintArray lines, jint lineIdxStart, jint lineIdxStop,
        jint lineAlpha) {
    const std::vector<Pt> pts = readPoints(env, px, py);
    const jint n = static_cast<jint>(pts.size());
    const jsize numLines = env->GetArrayLength(lines);
    const jint stop = std::min(lineIdxStop, numLines - 1);
    if (n < 3 || lineIdxStart > stop) return;

    std::vector<jint> line(numLines);
    env->GetIntArrayRegion(lines, 0, numLines, line.data());
    std::vector<unsigned char> mask(static_cast<size_t>(rows) * cols);
    env->GetByteArrayRegion(contourMask, 0, static_cast<jsize>(mask.size()), reinterpret_cast<jbyte *>(mask.data()));
    auto *pixels = static_cast<unsigned char *>(env->GetPrimitiveArrayCritical(gray, nullptr));

    for (jint i = lineIdxStart; i <= stop; i++) {
        if (i == 0) {
            line[0] = 0;
            continue;
        }
        const jint from = line[i - 1];
        const jint back = i >= 2 ? line[i - 2] : -1;
        jint best = -1;
        double bestDarkness = -1;
        for (jint p = 0; p < n; p++) {
            if (p == from || p == back) continue;
            long sum = 0, count = 0;
            forLinePixels(pts[from], pts[p], rows, cols, [&](int idx) {
                if (mask[idx] == 0) {
                    sum += 255 - pixels[idx];
                    count++;
                }
            });
            const double darkness = count > 0 ? static_cast<double>(sum) / count : 0;
            if (darkness > bestDarkness) {
                bestDarkness = darkness;
                best = p;
            }
        }
        line[i] = best;
        forLinePixels(pts[from], pts[best], rows, cols, [&](int idx) {
            pixels[idx] = static_cast<unsigned char>(std::min(255, pixels[idx] + lineAlpha));
        });
    }

    env->ReleasePrimitiveArrayCritical(gray, pixels, 0);
    env->SetIntArrayRegion(lines, lineIdxStart, stop - lineIdxStart + 1, line.data() + lineIdxStart);
}
