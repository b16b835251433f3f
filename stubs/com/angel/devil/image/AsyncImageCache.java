// Stand-in for the image library's AsyncImageCache. The app only creates one; its pictures are
// loaded and cached by its own AsyncImageLoader, so this holds nothing.
package com.angel.devil.image;

public class AsyncImageCache {
}
