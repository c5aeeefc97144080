[playlist]
File1=stream
Title1=Radio
Length1=-1
File2=song.mp3
Length2=30
NumberOfEntries=2
Version=2
