// Shared definitions of the single-pass downsampler. The plain form here needs none beyond the
// header that VulkanColorMipmaps writes; it keeps no wave operations either way.
