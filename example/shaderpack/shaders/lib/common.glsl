#define BRIGHTNESS 1.0 // [0.5 1.0 1.5]
#define TINT 1 // [0 1]
